package com.prirovio.pack.ui.wizard;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.StringUtil;
import com.aptana.editor.json.JSONPlugin;
import com.aptana.ui.util.UIUtils;
import com.google.gson.JsonSyntaxException;
import com.prirovio.core.auth.UserAuth;
import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.core.httpclient.ResponseObj;
import com.prirovio.core.log.HBLog;
import com.prirovio.core.mobile.model.Distribute;
import com.prirovio.core.mobile.model.Plus;
import com.prirovio.core.mobile.model.android.GoogleProfile;
import com.prirovio.core.mobile.model.ios.AppleProfile;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification.VerificationPlatform;
import com.prirovio.core.project.HMobileProject;
import com.prirovio.core.sign.Mobileprovision;
import com.prirovio.core.sign.SignUtils;
import com.prirovio.core.utils.EclipseUtil;
import com.prirovio.core.utils.ReflectUtils;
import com.prirovio.editor.ui.MessageWithLinkDialog;
import com.prirovio.editor.ui.editors.AppConfigEditor;
import com.prirovio.pack.core.MakePackage;
import com.prirovio.pack.core.PackActivator;
import com.prirovio.pack.core.PackPlatform;
import com.prirovio.pack.core.utils.PrimaryConfusionUtils;
import com.prirovio.pack.core.viewpack.ViewPackStatusManager;
import com.prirovio.pack.ui.GifViewer;
import com.prirovio.pack.ui.PackUiActivator;
import com.prirovio.ui.AsksControlContributionHandler;
import com.prirovio.ui.NewUserLoginDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.StatusUtil;
import org.eclipse.ui.internal.progress.ProgressManager;
import org.eclipse.ui.internal.progress.ProgressMonitorFocusJobDialog;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Uses appConfig, hmobileProject, project, titleLabel and helpers such as superCreateDialogArea
 * and editWithErrorInfo, which this class does not declare. The constructor must fill appConfig
 * before createDialogArea and init read it.
 */
public class MakePackageDialog extends AbstractAppDialog {

	/**
	 * Name of the dialog-settings section returned by getDialogSettingsName.
	 */
	private static final String MAKE_PACKAGE_DIALOG_CLASS_NAME = "MakePackage";
	/**
	 * Base names of setting keys. getSettingKey puts the project location in front of each one. In
	 * debug mode it also appends _DEBUG to every key except IOS_APPID and ANDROID_PACKNAME, so the
	 * debug and normal dialogs keep separate choices but share the app id and the package name.
	 */
	private static final String IPHONE_CHECK = "IPHONE_CHECK";
	private static final String IPAD_CHECK = "IPAD_CHECK";
	private static final String IOS_CHECK = "IOS_CHECK";

	private static final String IOS_TYPE_CHECK = "IOS_TYPE_CHECK";
	private static final String IOS_APPID = "IOS_APPID";

	private static final String IOS_PROFILE = "IOS_PROFILE";
	private static final String IOS_CERTFILE = "IOS_CERTFILE";

	private static final String ANDROID_CHECK = "ANDROID_CHECK";

	private static final String ANDROID_TYPE_CHECK = "ANDROID_TYPE_CHECK";

	private static final String ANDROID_PACKNAME = "ANDROID_PACKNAME";
	private static final String ANDROID_CERTNAME = "ANDROID_CERTNAME";
	private static final String ANDROID_CERTFILE = "ANDROID_CERTFILE";

	// 更多配置
	private static final String OPEN_ADS_URL = "[更多配置]";
	/**
	 * Used only as link text inside <a> tags, not as addresses.
	 */
	private static final String OPEN_EXCHANGE_URL = "[更多配置]";
	private static final String OPEN_EXCHANGE_CONFIG_URL = "[点此设置]";

	/**
	 * okPressed searches the certificate status messages for this text to decide whether the error
	 * dialog gets an extra help link. The push-support message from checkAppleCert begins with it.
	 */
	private static final String IOS_NOTIFICATION_TEXT = "iOS profile文件不支持推通知功能";
	private boolean debugMode = false;

	public MakePackageDialog(Shell parentShell, HMobileProject hMobileProject,
			boolean debugMode) {
		super(parentShell);
		this.debugMode = debugMode;

		// Open editors of the project are saved before the manifest is read, so appConfig reflects
		// any pending edits.
		IDE.saveAllEditors(new IResource[] { hMobileProject.getProject() },
				true);
		try {
			// A manifest with a JSON syntax error falls back to the lenient reader and sets
			// manifastFileCorrupt. After that, validation shows only the configuration error and
			// does no other checks.
			appConfig = hMobileProject.getAppConfigWithError();
		} catch (JsonSyntaxException e) {
			appConfig = hMobileProject.getAppConfig();
			manifastFileCorrupt = true;
		}
		this.hmobileProject = hMobileProject;
		this.project = hMobileProject.getProject();
	}

	/**
	 * Builds the widgets from top to bottom and registers the listeners only at the end, because
	 * updateEnable and validation touch every widget. Initial selections are not set here:
	 * createContents calls init once the whole dialog, button bar included, exists.
	 */
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.superCreateDialogArea(parent);

		Composite baseComposite = new Composite(composite, SWT.NONE);
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// The four-column grid exists for the rows below, which each span all four columns.
		GridLayout gl_baseComposite = new GridLayout(4, false);
		gl_baseComposite.marginTop = 0;
		gl_baseComposite.marginBottom = 15;
		gl_baseComposite.horizontalSpacing = 10;
		gl_baseComposite.verticalSpacing = 15;
		gl_baseComposite.marginWidth = 15;
		baseComposite.setLayout(gl_baseComposite);

		Composite linkContent = new Composite(baseComposite, SWT.NONE);
		linkContent.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, false).span(4, 1).align(SWT.END, SWT.CENTER)
				.create());
		linkContent.setLayout(GridLayoutFactory.fillDefaults().numColumns(2)
				.spacing(10, 0).create());
		// This link gets no text here and is hidden in debug mode. It shares the editor-opening
		// listener with configLink.
		optimizeLink = new Link(linkContent, SWT.NONE);
		optimizeLink.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, true,
				false, 1, 1));
		optimizeLink.setVisible(!debugMode);
		configLink = new Link(linkContent, SWT.NONE);
		configLink.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, true, false,
				1, 1));
		configLink.setText("<a>参数配置</a>");

		// Three equal columns. The iOS check spans two rows, so iPhone and iPad fill the first row
		// and the two radios fill the second row beside it.
		Composite iosContent = new Composite(baseComposite, SWT.NONE);
		iosContent.setLayoutData(GridDataFactory.fillDefaults().grab(true,
				false).span(4, 1).create());
		iosContent
				.setLayout(GridLayoutFactory.fillDefaults().numColumns(3)
						.equalWidth(true).create());

		iosCheckButton = new Button(iosContent, SWT.CHECK);
		iosCheckButton.setAlignment(SWT.TRAIL);
		iosCheckButton.setLayoutData(GridDataFactory.swtDefaults()
				.align(SWT.BEGINNING, SWT.BEGINNING).span(1, 2).grab(true, false)
				.create());
		iosCheckButton.setText("iOS：");

		iosIPhoneButton = new Button(iosContent, SWT.CHECK);
		iosIPhoneButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1));
		iosIPhoneButton.setAlignment(SWT.TRAIL);
		iosIPhoneButton.setText("支持iPhone");
		iosIPadButton = new Button(iosContent, SWT.CHECK);
		iosIPadButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1));
		iosIPadButton.setAlignment(SWT.TRAIL);
		iosIPadButton.setText("支持iPad");

		iosJailbreakCheckButton = new Button(iosContent, SWT.RADIO);
		iosJailbreakCheckButton.setAlignment(SWT.TRAIL);
		iosJailbreakCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				true, false, 1, 1));
		iosJailbreakCheckButton.setText("越狱包");
		// The platform name stored on each radio is what saveDialogSettings persists and what init
		// compares against when it restores the selection.
		iosJailbreakCheckButton.setData("type", PackPlatform.IOS_PB.toString());
		iosLicenseCheckButton = new Button(iosContent, SWT.RADIO);
		iosLicenseCheckButton.setAlignment(SWT.TRAIL);
		iosLicenseCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				true, false, 1, 1));
		iosLicenseCheckButton.setText("使用苹果证书");
		iosLicenseCheckButton.setData("type",
				PackPlatform.IOS_APPSTORE.toString());

		// The Android row is a single line: the platform check followed by its two radios.
		Composite androidContent = new Composite(baseComposite, SWT.NONE);
		androidContent.setLayoutData(GridDataFactory.fillDefaults().span(4, 1)
				.create());
		androidContent
				.setLayout(GridLayoutFactory.fillDefaults().numColumns(3)
						.equalWidth(true).create());

		androidCheckButton = new Button(androidContent, SWT.CHECK);
		androidCheckButton.setAlignment(SWT.TRAIL);
		androidCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1));
		androidCheckButton.setText("Android：");

		// updateRadio also keeps exactly one radio of each pair selected, independent of SWT's own
		// radio grouping.
		androidDcloudCertCheckButton = new Button(androidContent, SWT.RADIO);
		androidDcloudCertCheckButton.setAlignment(SWT.TRAIL);
		androidDcloudCertCheckButton.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, true, false, 1, 1));
		androidDcloudCertCheckButton.setText("使用DCloud公用证书");
		androidDcloudCertCheckButton.setData("type",
				PackPlatform.ANDROID_PB.toString());
		androidSelfCertCheckButton = new Button(androidContent, SWT.RADIO);
		androidSelfCertCheckButton.setAlignment(SWT.TRAIL);
		androidSelfCertCheckButton.setLayoutData(new GridData(SWT.LEFT,
				SWT.CENTER, true, false, 1, 1));
		androidSelfCertCheckButton.setText("使用自有证书");
		androidSelfCertCheckButton.setData("type",
				PackPlatform.ANDROID_GOOGLEPLAY.toString());

		// Setting exclude removes the platform rows from the layout while the widgets still exist.
		// Code that reads their selection therefore keeps working in debug mode.
		if (debugMode) {
			((GridData) iosContent.getLayoutData()).exclude = true;
			((GridData) androidContent.getLayoutData()).exclude = true;

			Label description = new Label(baseComposite, SWT.NONE);
			description
					.setText("1. 自定义基座包可以测试第三方插件，如：个推等\r\n"
							+ "2. iOS设备使用开发(Development)证书和描述文件制作"
							+ "自定义基座包，可以使用HBuilder进行调试");
		} else {
			new Label(baseComposite, SWT.HORIZONTAL | SWT.SEPARATOR)
					.setLayoutData(GridDataFactory.fillDefaults().span(4, 1)
							.create());
		}

		// The certificate area sits directly under the dialog area, outside the four-column grid
		// above.
		Composite certComposite = new Composite(composite, SWT.NONE);

		GridLayout gl_certComposite = new GridLayout(1, false);
		gl_certComposite.verticalSpacing = 0;
		gl_certComposite.marginHeight = 0;
		gl_certComposite.marginBottom = 0;
		gl_certComposite.marginWidth = 15;
		certComposite.setLayout(gl_certComposite);
		certComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 1, 1));
		// Tab index 0 is iOS and index 1 is Android. updateEnable and okPressed select tabs by
		// these numbers, so the tab order must not change.
		certTabFolder = new TabFolder(certComposite, SWT.NONE);
		certTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 1, 1));
		iosCertTabItem = new TabItem(certTabFolder, SWT.NONE);
		iosCertTabItem.setText("iOS开发者证书");

		Composite iosCertTabItemComposite = new Composite(certTabFolder,
				SWT.NONE);
		iosCertTabItem.setControl(iosCertTabItemComposite);

		GridLayout gl_iosCertTabItemComposite = new GridLayout(3, false);
		gl_iosCertTabItemComposite.verticalSpacing = 15;
		gl_iosCertTabItemComposite.horizontalSpacing = 15;
		gl_iosCertTabItemComposite.marginWidth = 15;
		gl_iosCertTabItemComposite.marginHeight = 15;
		iosCertTabItemComposite.setLayout(gl_iosCertTabItemComposite);

		Label iosAppIDTextLabel = new Label(iosCertTabItemComposite, SWT.NONE);
		GridData gd_iosAppIDTextLabel = new GridData(SWT.TRAIL, SWT.CENTER,
				false, false, 1, 1);
		gd_iosAppIDTextLabel.minimumWidth = 80;
		iosAppIDTextLabel.setLayoutData(gd_iosAppIDTextLabel);
		iosAppIDTextLabel.setText("AppID");

		// The id given to createText is the manifest path of the field. Server error nodes are
		// matched against it in showDescription, and validation tests it for ".apple." or
		// ".google.".
		iosAppIDText = createText(iosCertTabItemComposite,
				"manifest.plus.distribute.apple.appid", false, false);
		// Empty labels fill the third column so that the next label starts a new row.
		new Label(iosCertTabItemComposite, SWT.NONE);

		Label iosCertPasswordLabel = new Label(iosCertTabItemComposite,
				SWT.NONE);
		iosCertPasswordLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER,
				false, false, 1, 1));
		iosCertPasswordLabel.setText("私钥密码");

		iosCertPasswordText = createText(iosCertTabItemComposite,
				"manifest.plus.distribute.apple.password", true, false);
		new Label(iosCertTabItemComposite, SWT.NONE);

		Label iosProfileLabel = new Label(iosCertTabItemComposite, SWT.NONE);
		iosProfileLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false, 1, 1));
		iosProfileLabel.setText("profile文件");

		// Passing isFile as true makes showDescriptions check that the path resolves to an
		// existing file.
		iosProfileText = createText(iosCertTabItemComposite,
				"manifest.plus.distribute.apple.mobileprovision", false, true);

		iosProfileButton = new Button(iosCertTabItemComposite, SWT.NONE);
		GridData gd_profileButton = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1);
		gd_profileButton.heightHint = 23;
		gd_profileButton.widthHint = 50;
		iosProfileButton.setLayoutData(gd_profileButton);
		iosProfileButton.setText("浏览");

		Label iosCertFilelabel = new Label(iosCertTabItemComposite, SWT.NONE);
		iosCertFilelabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false,
				false, 1, 1));
		iosCertFilelabel.setText("私钥证书");

		iosCertFileText = createText(iosCertTabItemComposite,
				"manifest.plus.distribute.apple.p12", false, true);

		iosCertFileButton = new Button(iosCertTabItemComposite, SWT.NONE);
		GridData gd_iosCertFileButton = new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 1, 1);
		gd_iosCertFileButton.heightHint = 23;
		gd_iosCertFileButton.widthHint = 50;
		iosCertFileButton.setLayoutData(gd_iosCertFileButton);
		iosCertFileButton.setText("浏览");

		// The Android tab repeats the iOS layout: label, text and an empty filler or browse button
		// per row.
		androidCertTabItem = new TabItem(certTabFolder, SWT.NONE);
		androidCertTabItem.setText("Google开发者证书");

		Composite androidCertTabItemComposite = new Composite(certTabFolder,
				SWT.NONE);
		androidCertTabItem.setControl(androidCertTabItemComposite);

		GridLayout gl_androidCertTabItemComposite = new GridLayout(3, false);
		gl_androidCertTabItemComposite.verticalSpacing = 15;
		gl_androidCertTabItemComposite.horizontalSpacing = 15;
		gl_androidCertTabItemComposite.marginWidth = 15;
		gl_androidCertTabItemComposite.marginHeight = 15;
		androidCertTabItemComposite.setLayout(gl_androidCertTabItemComposite);

		Label androidPackagenameLabel = new Label(androidCertTabItemComposite,
				SWT.NONE);
		androidPackagenameLabel.setLayoutData(new GridData(SWT.TRAIL,
				SWT.CENTER, false, false, 1, 1));
		androidPackagenameLabel.setText("Android包名");

		androidPackagenameText = createText(androidCertTabItemComposite,
				"manifest.plus.distribute.google.packagename", false, false);
		new Label(androidCertTabItemComposite, SWT.NONE);

		Label androidCertNameLabel = new Label(androidCertTabItemComposite,
				SWT.NONE);
		androidCertNameLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER,
				false, false, 1, 1));
		androidCertNameLabel.setText("证书别名");

		androidCertNameText = createText(androidCertTabItemComposite,
				"manifest.plus.distribute.google.aliasname", false, false);
		new Label(androidCertTabItemComposite, SWT.NONE);

		Label androidPasswordLabel = new Label(androidCertTabItemComposite,
				SWT.NONE);
		androidPasswordLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER,
				false, false, 1, 1));
		androidPasswordLabel.setText("私钥密码");

		androidCertPasswordText = createText(androidCertTabItemComposite,
				"manifest.plus.distribute.google.password", true, false);
		new Label(androidCertTabItemComposite, SWT.NONE);

		Label androidCertFileLabel = new Label(androidCertTabItemComposite,
				SWT.NONE);
		androidCertFileLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER,
				false, false, 1, 1));
		androidCertFileLabel.setText("证书文件");

		androidCertFileText = createText(androidCertTabItemComposite,
				"manifest.plus.distribute.google.keystore", false, true);

		androidCertFileButton = new Button(androidCertTabItemComposite,
				SWT.NONE);
		GridData gd_androidCertFileButton = new GridData(SWT.CENTER,
				SWT.CENTER, false, false, 1, 1);
		gd_androidCertFileButton.heightHint = 23;
		gd_androidCertFileButton.widthHint = 50;
		androidCertFileButton.setLayoutData(gd_androidCertFileButton);
		androidCertFileButton.setText("浏览");

		// The server is asked only when the manifest has an app id. initFromServer sets
		// isInitFromServering before the ad and exchange groups are created below, so they first
		// show a loading animation.
		if (appConfig != null && StringUtil.isNotBlank(appConfig.getAppid())) {// 从服务器读取配置
			initFromServer();
		}

		createAdsComposite(composite);

		createExchangeComposite(composite);

		Composite confusionComposite = new Composite(composite, SWT.NONE);
		confusionComposite.setLayoutData(GridDataFactory.swtDefaults()
				.create());
		confusionComposite.setLayout(GridLayoutFactory.fillDefaults()
				.numColumns(2).margins(15, 10).create());

		if (debugMode || !PrimaryConfusionUtils.needConfusionFeature()) {
			new Label(confusionComposite, SWT.NONE);// For place holder.
		} else {
			needConfusionButton = new Button(confusionComposite, SWT.CHECK);
			needConfusionButton.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			needConfusionButton.setText("启用js原生混淆");

			confusionLink = new Link(confusionComposite, SWT.NONE);
			confusionLink.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			confusionLink.setText("<a>js原生混淆配置</a>");
		}

		if (debugMode) {
			((GridData) confusionComposite.getLayoutData()).exclude = true;
		} else {
			Label titleBarSeparator = new Label(composite, SWT.HORIZONTAL
					| SWT.SEPARATOR);
			titleBarSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		iosCheckButton.setFocus();
		setTitle("App云端打包");
		setMessage(getInfoMessage());
		// Selection changes recompute enablement and then validate. Text edits only validate,
		// because they never change which fields are enabled.
		SelectionListener selectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnable(e);
			}
		};

		ModifyListener modifyListener = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validation(e);
			}
		};

		SelectionListener openEditorSelectionListener = new OpenEditorSelectionListener();
		configLink.addSelectionListener(openEditorSelectionListener);
		optimizeLink.addSelectionListener(openEditorSelectionListener);
		iosCheckButton.addSelectionListener(selectionListener);
		iosIPhoneButton.addSelectionListener(selectionListener);
		iosIPadButton.addSelectionListener(selectionListener);
		iosJailbreakCheckButton.addSelectionListener(selectionListener);
		iosLicenseCheckButton.addSelectionListener(selectionListener);
		androidCheckButton.addSelectionListener(selectionListener);
		androidDcloudCertCheckButton.addSelectionListener(selectionListener);
		androidSelfCertCheckButton.addSelectionListener(selectionListener);

		iosProfileText.addModifyListener(modifyListener);
		iosAppIDText.addModifyListener(modifyListener);
		iosCertPasswordText.addModifyListener(modifyListener);
		iosCertFileText.addModifyListener(modifyListener);
		androidPackagenameText.addModifyListener(modifyListener);
		androidCertNameText.addModifyListener(modifyListener);
		androidCertPasswordText.addModifyListener(modifyListener);
		androidCertFileText.addModifyListener(modifyListener);

		// Each browse button gets the file filter of its field: provisioning profile, keystore or
		// JKS, and PKCS#12.
		iosProfileButton.addSelectionListener(new FileListener(iosProfileText,
				"*.mobileprovision"));
		androidCertFileButton.addSelectionListener(new FileListener(
				androidCertFileText, "*.keystore;*.jks"));
		iosCertFileButton.addSelectionListener(new FileListener(iosCertFileText,
				"*.p12"));
		addConfusionButtonListenter(needConfusionButton, confusionLink, null,
				hmobileProject);

		// In debug mode, switching tabs selects exactly that platform and its own-certificate
		// radio, so one platform is packed per run. updateEnable then relabels the OK button.
		if (debugMode) {
			certTabFolder.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					TabItem item = (TabItem) e.item;
					if (iosCertTabItem == item) {
						iosCheckButton.setSelection(true);
						androidCheckButton.setSelection(false);
						iosJailbreakCheckButton.setSelection(false);
						iosLicenseCheckButton.setSelection(true);
					} else {
						iosCheckButton.setSelection(false);
						androidCheckButton.setSelection(true);
						androidDcloudCertCheckButton.setSelection(false);
						androidSelfCertCheckButton.setSelection(true);
					}
					updateEnable(e);
				}
			});
		}

		return composite;
	}

	/**
	 * The parameter is replaced by a wrapper with fifteen-pixel side margins. While the server
	 * request is pending, the group shows a loading animation that fillAdsComposite later disposes
	 * and replaces.
	 */
	private void createAdsComposite(Composite composite) {
		composite = new Composite(composite, SWT.NONE);
		composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
				.create());
		composite.setLayout(GridLayoutFactory.fillDefaults()
				.extendedMargins(15, 15, 10, 0).spacing(0, 0).create());

		adsGroup = new Group(composite, SWT.NONE);
		adsGroup.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
				.create());
		adsGroup.setLayout(GridLayoutFactory.fillDefaults().margins(15, 5)
				.spacing(0, 0).create());
		adsGroup.setText("广告联盟");

		if (isInitFromServering) {// 等待服务器返回时显示
			Composite adsComposite = new Composite(adsGroup, SWT.NONE);
			adsComposite.setLayoutData(GridDataFactory.fillDefaults()
					.grab(true, true).create());
			adsComposite.setLayout(GridLayoutFactory.fillDefaults().create());
			GifViewer gif = new GifViewer(adsComposite);
			gif.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
					.align(SWT.CENTER, SWT.FILL).create());
			try {
				gif.load(PackUiActivator.getDefault().getBundle(),
						"icons/loading.gif");
			} catch (IOException e) {
				HBLog.logError(PackActivator.getDefault(), e);
			}
		} else {
			fillAdsComposite();
		}
	}

	/**
	 * Existing children are disposed first, so this can run again after the server reply. If ads
	 * are not yet open, it offers four check boxes, all ticked. If they are already open, it shows
	 * only a link to their configuration page.
	 */
	private void fillAdsComposite() {
		for (Control child : adsGroup.getChildren()) {
			child.dispose();
		}

		if (!isAdAlreadyOpened) {
			Composite adsComposite = new Composite(adsGroup, SWT.NONE);
			adsComposite.setLayoutData(GridDataFactory.fillDefaults().create());
			adsComposite.setLayout(GridLayoutFactory.fillDefaults()
					.numColumns(4).spacing(20, 20).create());

			adsLink = new Link(adsComposite, SWT.WRAP | SWT.READ_ONLY);
			adsLink.setText("加入DCloud广告联盟，帮助你的App变现。"
					+ "<a>[点此了解详情]</a>");
			adsLink.setLayoutData(GridDataFactory.swtDefaults().span(4, 1)
					.grab(true, false).create());

			Label adsLabel = new Label(adsComposite, SWT.WRAP | SWT.READ_ONLY);
			adsLabel.setText("开通广告越多变现收益越高");
			adsLabel.setLayoutData(GridDataFactory.swtDefaults().span(4, 1)
					.grab(true, false).create());

			// The "all ads" box mirrors the three single boxes. The listeners added below keep the
			// two in step.
			adsAllCheck = new Button(adsComposite, SWT.CHECK);
			adsAllCheck.setText("开通全部广告");
			adsAllCheck
					.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
			adsAllCheck.setSelection(true);

			adsPushCheck = new Button(adsComposite, SWT.CHECK);
			adsPushCheck.setText("push广告");
			adsPushCheck
					.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
			adsPushCheck.setSelection(true);

			adsRpCheck = new Button(adsComposite, SWT.CHECK);
			adsRpCheck.setText("悬浮红包广告");
			adsRpCheck
					.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
			adsRpCheck.setSelection(true);

			adsSplashCheck = new Button(adsComposite, SWT.CHECK);
			adsSplashCheck.setText("开屏广告");
			adsSplashCheck
					.setLayoutData(GridDataFactory.swtDefaults().grab(true, false).create());
			adsSplashCheck.setSelection(true);
		} else {
			Composite linkComposite = new Composite(adsGroup, SWT.NONE);
			linkComposite
					.setLayoutData(GridDataFactory.fillDefaults().create());
			linkComposite.setLayout(GridLayoutFactory.fillDefaults().create());
			adsConfigLink = new Link(linkComposite, SWT.NONE);
			adsConfigLink
					.setLayoutData(GridDataFactory.fillDefaults().create());
			adsConfigLink.setText("<a>" + OPEN_ADS_URL + "</a>");
			// The link address is built when clicked, from the app id and name in appConfig and
			// the current login name. Each value goes through encodeForReturnUrl so it matches the
			// encoding depth of the template.
			adsConfigLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String appid = appConfig.getAppid();
					String appname = appConfig.getAppName();
					String email = UserAuth.getUsername();
					// The return URL is percent-encoded three times over, so appid, name and user
					// are encoded once as its query values and three times more with it.
					String url = new StringBuilder(
							"http://dev.vendor.example/auth/dcloud/callback?return_url=http%25253A%25252F%25252Fdev.vendor.example%25252Falliance%25252Fapp-manage%25253Fappid%25253D")
							.append(encodeForReturnUrl(appid)).append("%252526appname%25253D")
							.append(encodeForReturnUrl(appname)).append("%252526email%25253D")
							.append(encodeForReturnUrl(email)).toString();
					try {
						AsksControlContributionHandler.gotoAskWithClientId(
								url, "http://ask.vendor.example", true);
					} catch (Exception ex) {
						IdeLog.logError(PackUiActivator.getDefault(), ex);
					}
				}
			});
		}

		// These listeners are attached only when the same condition created their widgets above.
		// In the other branch adsLink and the check fields are not freshly created.
		if (!isAdAlreadyOpened) {
			adsLink.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					Desktop desk = Desktop.getDesktop();
					try {
						desk.browse(URI.create("http://www.vendor.example/dad"));
					} catch (Exception ex) {
						HBLog.logError(PackActivator.getDefault(), ex);
					}
				}
			});
			// Ticking or unticking "all" copies that state to each ad type.
			adsAllCheck.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					adsPushCheck.setSelection(adsAllCheck.getSelection());
					adsRpCheck.setSelection(adsAllCheck.getSelection());
					adsSplashCheck.setSelection(adsAllCheck.getSelection());
				}
			});
			// The "all" box stays ticked only while all three types are ticked. For example,
			// unticking splash clears it, and ticking splash again restores it.
			SelectionAdapter otherSelect = new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					adsAllCheck.setSelection(adsPushCheck.getSelection()
							&& adsRpCheck.getSelection()
							&& adsSplashCheck.getSelection());
				}
			};
			adsPushCheck.addSelectionListener(otherSelect);
			adsRpCheck.addSelectionListener(otherSelect);
			adsSplashCheck.addSelectionListener(otherSelect);
		}
	}

	/**
	 * Mirrors createAdsComposite for the exchange group, including the loading animation while the
	 * server request is pending.
	 */
	private void createExchangeComposite(Composite composite) {
		composite = new Composite(composite, SWT.NONE);
		composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, false)
				.create());
		composite.setLayout(GridLayoutFactory.fillDefaults()
				.extendedMargins(15, 15, 10, 0).spacing(0, 0).create());

		exchangeGroup = new Group(composite, SWT.NONE);
		exchangeGroup.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, true).create());
		exchangeGroup.setLayout(GridLayoutFactory.fillDefaults().margins(15, 5)
				.spacing(0, 0).create());
		exchangeGroup.setText("换量联盟");

		if (isInitFromServering) {// 等待服务器返回时显示
			Composite exchangeComposite = new Composite(exchangeGroup, SWT.NONE);
			exchangeComposite.setLayoutData(GridDataFactory.fillDefaults()
					.grab(true, true).create());
			exchangeComposite
					.setLayout(GridLayoutFactory.fillDefaults().create());
			GifViewer gif = new GifViewer(exchangeComposite);
			gif.setLayoutData(GridDataFactory.fillDefaults().grab(true, true)
					.align(SWT.CENTER, SWT.FILL).create());
			try {
				gif.load(PackUiActivator.getDefault().getBundle(),
						"icons/loading.gif");
			} catch (IOException e) {
				HBLog.logError(PackActivator.getDefault(), e);
			}
		} else {
			fillExchangeComposite();
		}
	}

	/**
	 * exchangeConfigLink is created in either branch, so the single listener added at the end
	 * always has a widget. If exchange is not yet open, the joining check starts ticked.
	 */
	private void fillExchangeComposite() {
		for (Control child : exchangeGroup.getChildren()) {
			child.dispose();
		}

		Link exchangeConfigLink = null;
		if (!isExchangeAlreadyOpened) {
			Composite checkComposite = new Composite(exchangeGroup, SWT.NONE);
			checkComposite.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			checkComposite.setLayout(GridLayoutFactory.fillDefaults()
					.numColumns(3).create());
			exchangeCheck = new Button(checkComposite, SWT.CHECK);
			exchangeCheck.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			exchangeCheck.setText("加入换量联盟，免费获取更多用户，开通越早，权重越高");
			exchangeCheck.setSelection(true);

			exchangeConfigLink = new Link(checkComposite, SWT.NONE);
			exchangeConfigLink.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			exchangeConfigLink.setText("<a>" + OPEN_EXCHANGE_CONFIG_URL + "</a>");
			Link exchangeAboutLink = new Link(checkComposite, SWT.NONE);
			exchangeAboutLink.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			exchangeAboutLink.setText("<a>[了解详情]</a>");

			exchangeAboutLink.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					Desktop desk = Desktop.getDesktop();
					try {
						desk.browse(URI.create("http://ask.vendor.example/article/13300"));
					} catch (Exception ex) {
						HBLog.logError(PackActivator.getDefault(), ex);
					}
				}
			});
		} else {
			Composite linkComposite = new Composite(exchangeGroup, SWT.NONE);
			linkComposite
					.setLayoutData(GridDataFactory.fillDefaults().create());
			linkComposite.setLayout(GridLayoutFactory.fillDefaults().create());
			exchangeConfigLink = new Link(linkComposite, SWT.NONE);
			exchangeConfigLink.setLayoutData(GridDataFactory.fillDefaults()
					.create());
			exchangeConfigLink.setText("<a>" + OPEN_EXCHANGE_URL + "</a>");
		}

		// This address differs from the ads one only in the return path. The app id, name and
		// login name are read at click time.
		exchangeConfigLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String appid = appConfig.getAppid();
				String appname = appConfig.getAppName();
				String email = UserAuth.getUsername();
				String url = new StringBuilder(
						"http://dev.vendor.example/auth/dcloud/callback?return_url=http%25253A%25252F%25252Fdev.vendor.example%25252Fexchange%25252Fapp%25253Fappid%25253D")
						.append(encodeForReturnUrl(appid)).append("%252526appname%25253D")
						.append(encodeForReturnUrl(appname)).append("%252526email%25253D")
						.append(encodeForReturnUrl(email)).toString();
				try {
					AsksControlContributionHandler.gotoAskWithClientId(url,
							"http://ask.vendor.example", true);
				} catch (Exception ex) {
					IdeLog.logError(PackUiActivator.getDefault(), ex);
				}
			}
		});
	}

	/** A query value of the return URL in the links above: encoded once, then three times with it. */
	private static String encodeForReturnUrl(String value) {
		// String.valueOf turns a null app id or user into "null", so encoding cannot fail. Four
		// rounds turn "my app" into "my+app", "my%2Bapp", "my%252Bapp" and finally "my%25252Bapp".
		String encoded = String.valueOf(value);
		for (int i = 0; i < 4; i++) {
			encoded = URLEncoder.encode(encoded, StandardCharsets.UTF_8);
		}
		return encoded;
	}

	/**
	 * Every Text gets a hidden error decoration registered in textDecoration. Validation and
	 * showDescriptions walk that map, so only Texts made here take part. "id" holds the manifest
	 * path, and "file" marks path fields.
	 */
	private Text createText(Composite parent, String id, boolean isPassword,
			boolean isFile) {
		Text text = new Text(parent, isPassword ? SWT.PASSWORD | SWT.BORDER
				: SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textDecoration.put(text, createDecorator(text, null));
		if (id != null) {
			text.setData("id", id);
		}
		if (isFile) {
			text.setData("file", "true");
		}

		return text;
	}

	/**
	 * init runs after the parent has built the contents, because it calls updateEnable. In debug
	 * mode that reaches getButton(OK), which exists only once the button bar is built.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control contents = superCreateContents(parent);
		init();
		return contents;
	}

	/**
	 * Restores the last choices. IDialogSettings.getBoolean gives false for a missing key, so on a
	 * first run both platform boxes start unticked unless debug mode forces one.
	 */
	@Override
	protected IDialogSettings init() {// 获取上一次设置
		IDialogSettings setting = super.init();
		iosCheckButton
				.setSelection(setting.getBoolean(getSettingKey(IOS_CHECK)));
		// The plus, distribute and apple objects are created when missing, because validation
		// calls setDevices through this chain without null checks.
		if(appConfig.getPlus() == null){
			appConfig.setPlus(new Plus());
		}
		if(appConfig.getPlus().getDistribute() == null){
			appConfig.getPlus().setDistribute(new Distribute());
		}
		if(appConfig.getPlus().getDistribute().getApple() == null){
			appConfig.getPlus().getDistribute().setApple(new AppleProfile());
		}
		String devices = appConfig.getPlus().getDistribute().getApple().getDevices();
		
		// A stored iPhone or iPad choice wins. Without one, the manifest's devices value decides:
		// "universal" ticks both, "iphone" ticks only iPhone and "ipad" ticks only iPad.
		if (setting.get(getSettingKey(IPHONE_CHECK)) != null) {
			iosIPhoneButton.setSelection(setting
					.getBoolean(getSettingKey(IPHONE_CHECK)));
		} else {
			if ("iphone".equals(devices) || "universal".equals(devices)) {
				iosIPhoneButton.setSelection(true);
			}
		}
		if (setting.get(getSettingKey(IPAD_CHECK)) != null) {
			iosIPadButton.setSelection(setting.getBoolean(getSettingKey(IPAD_CHECK)));
		} else {
			if ("ipad".equals(devices) || "universal".equals(devices)) {
				iosIPadButton.setSelection(true);
			}
		}
		
		// With no stored type, iOS defaults to the certificate radio and Android to the
		// shared-certificate radio.
		String iosType = setting.get(getSettingKey(IOS_TYPE_CHECK));
		if (StringUtil.isNotBlank(iosType)) {
			iosJailbreakCheckButton.setSelection(PackPlatform.IOS_PB
					.toString().equals(iosType));
			iosLicenseCheckButton
					.setSelection(PackPlatform.IOS_APPSTORE.toString().equals(
							iosType));
		} else {
			iosLicenseCheckButton.setSelection(true);
		}

		androidCheckButton.setSelection(setting
				.getBoolean(getSettingKey(ANDROID_CHECK)));
		String androidType = setting.get(getSettingKey(ANDROID_TYPE_CHECK));
		if (StringUtil.isNotBlank(androidType)) {
			androidDcloudCertCheckButton
					.setSelection(PackPlatform.ANDROID_PB.toString().equals(
							androidType));
			androidSelfCertCheckButton.setSelection(PackPlatform.ANDROID_GOOGLEPLAY
					.toString().equals(androidType));
		} else {
			androidDcloudCertCheckButton.setSelection(true);
		}

		// The default id is the fixed prefix followed by the app id. A null app id appends the
		// text "null".
		String defaultId = new StringBuilder("io.dcloud.")
				.append(appConfig.getAppid()).toString();
		String appid = setting.get(getSettingKey(IOS_APPID));

		try {
			// For Wap2App projects the marker segment is removed from both ids. For example,
			// prefix.__W2A__abc becomes prefix.abc. A null stored id stays null.
			if (project.hasNature("com.prirovio.projects.ui.Wap2AppNature")) {
				defaultId = defaultId.replace(".__W2A__", ".");
				appid = appid == null ? appid : appid.replace(".__W2A__", ".");
			}
		} catch (CoreException e) {
			IdeLog.logError(PackUiActivator.getDefault(), e);
		}

		// A stored id ending in ".", such as one built from an empty app id, is ignored and the
		// default is used instead.
		if (StringUtil.isNotBlank(appid) && !appid.endsWith(".")) {
			iosAppIDText.setText(appid);
		} else {
			iosAppIDText.setText(defaultId);
		}

		String iosProfile = setting.get(getSettingKey(IOS_PROFILE));
		if (StringUtil.isNotBlank(iosProfile)) {
			iosProfileText.setText(iosProfile);
		}
		String iosCert = setting.get(getSettingKey(IOS_CERTFILE));
		if (StringUtil.isNotBlank(iosCert)) {
			iosCertFileText.setText(iosCert);
		}

		// The package name follows the same rule as the app id: blank or ending in "." falls back
		// to the default id.
		String packageName = setting.get(getSettingKey(ANDROID_PACKNAME));
		if (StringUtil.isNotBlank(packageName) && !packageName.endsWith(".")) {
			androidPackagenameText.setText(packageName);
		} else {
			androidPackagenameText.setText(defaultId);
		}
		String androidCertname = setting.get(getSettingKey(ANDROID_CERTNAME));
		if (StringUtil.isNotBlank(androidCertname)) {
			androidCertNameText.setText(androidCertname);
		}
		String androidCertfile = setting.get(getSettingKey(ANDROID_CERTFILE));
		if (StringUtil.isNotBlank(androidCertfile)) {
			androidCertFileText.setText(androidCertfile);
		}

		// Debug mode always has a platform and always uses the own-certificate radios, whatever
		// the settings held.
		if (debugMode) {
			if (!iosCheckButton.getSelection()
					&& !androidCheckButton.getSelection()) {
				iosCheckButton.setSelection(true);
			}
			iosLicenseCheckButton.setSelection(true);
			androidSelfCertCheckButton.setSelection(true);
		}
		// Passing null skips updateRadio while still applying enablement and running the first
		// validation.
		updateEnable(null);
		return setting;
	}

	/**
	 * Settings are saved and the dialog closed before the editor opens. Server errors are added
	 * after local ones, so they win when both report the same key.
	 */
	protected void openManifastEditor(SelectionEvent e, String pageId) {
		saveDialogSettings();
		close();
		Map<String, String> errors = new HashMap<String, String>();
		errors.putAll(localInfoList);
		errors.putAll(webInfoList);
		editWithErrorInfo(project, errors, null, pageId, type);
	}

	protected String getInfoMessage() {
		return "云端制作终端安装包";
	}

	/**
	 * For example, for a project at /ws/demo in debug mode, IOS_CHECK becomes
	 * "/ws/demo_IOS_CHECK_DEBUG", while IOS_APPID is "/ws/demo_IOS_APPID" in both modes. Without a
	 * project, no location prefix is added.
	 */
	private String getSettingKey(String type) {
		if(!type.equals(IOS_APPID) && !type.equals(ANDROID_PACKNAME)){
			type = type + (debugMode ? "_DEBUG" : "");
		}
		if (project != null) {
			return project.getLocation().toString() + "_" + type;
		}
		return type;
	}

	protected String getDialogSettingsName() {
		return MAKE_PACKAGE_DIALOG_CLASS_NAME;
	}

	/**
	 * A radio that becomes selected clears its partner and returns. A radio event that reports its
	 * source as cleared reaches the last branch, which re-selects that source, so a pair never
	 * ends with neither selected.
	 */
	private void updateRadio(SelectionEvent e) {
		Object source = e.getSource();
		if (e != null && source instanceof Button) {
			// iOS 单选
			if (source == iosJailbreakCheckButton
					&& iosJailbreakCheckButton.getSelection()) {
				iosLicenseCheckButton.setSelection(false);
				return;
			}
			if (source == iosLicenseCheckButton
					&& iosLicenseCheckButton.getSelection()) {
				iosJailbreakCheckButton.setSelection(false);
				return;
			}
			// Android 单选
			if (source == androidDcloudCertCheckButton
					&& androidDcloudCertCheckButton.getSelection()) {
				androidSelfCertCheckButton.setSelection(false);
				return;
			}
			if (source == androidSelfCertCheckButton
					&& androidSelfCertCheckButton.getSelection()) {
				androidDcloudCertCheckButton.setSelection(false);
				return;
			}
			// 保持当前单选按钮为选中状态
			if (source == iosJailbreakCheckButton
					|| source == iosLicenseCheckButton
					|| source == androidDcloudCertCheckButton
					|| source == androidSelfCertCheckButton) {
				((Button) e.getSource()).setSelection(true);
			}
		}
	}

	/**
	 * The platform check gates its whole row. Certificate fields additionally need the
	 * own-certificate radio. The tab is switched only when exactly one platform is ticked; with
	 * both or neither it stays where it is.
	 */
	private void updateEnable(SelectionEvent e) {
		if (e != null)
			updateRadio(e);
		boolean iosEnable = iosCheckButton.getSelection();
		boolean androidEnable = androidCheckButton.getSelection();
		boolean iosCertEnable = iosEnable && iosLicenseCheckButton.getSelection();
		boolean androidCertEnable = androidEnable
				&& androidSelfCertCheckButton.getSelection();

		if (iosEnable && !androidEnable) {
			certTabFolder.setSelection(0);
		} else if (!iosEnable && androidEnable) {
			certTabFolder.setSelection(1);
		}

		iosIPhoneButton.setEnabled(iosEnable);
		iosIPadButton.setEnabled(iosEnable);
		iosJailbreakCheckButton.setEnabled(iosEnable);
		iosLicenseCheckButton.setEnabled(iosEnable);

		iosAppIDText.setEnabled(iosEnable);
		iosCertPasswordText.setEnabled(iosCertEnable);
		iosProfileText.setEnabled(iosCertEnable);
		iosCertFileText.setEnabled(iosCertEnable);
		iosProfileButton.setEnabled(iosCertEnable);
		iosCertFileButton.setEnabled(iosCertEnable);

		androidDcloudCertCheckButton.setEnabled(androidEnable);
		androidSelfCertCheckButton.setEnabled(androidEnable);
		androidPackagenameText.setEnabled(androidEnable);
		androidCertNameText.setEnabled(androidCertEnable);
		androidCertPasswordText.setEnabled(androidCertEnable);
		androidCertFileText.setEnabled(androidCertEnable);
		androidCertFileButton.setEnabled(androidCertEnable);

		// In debug mode the OK label names the platform. If both platforms were ticked, iOS wins.
		if(debugMode){
			if(iosEnable){
				getButton(IDialogConstants.OK_ID).setText("iOS打包");
			}else{
				getButton(IDialogConstants.OK_ID).setText("Android打包");
			}
		}
		validation(e);
	}

	/**
	 * Checks run in a fixed order, and the first failing rule sets the only message shown.
	 * Decorations are refreshed first and the device choice is written into appConfig before the
	 * manifest is verified. Only the final branch copies field values into the model and enables
	 * OK, and only when no server request is pending.
	 */
	private void validation(TypedEvent e) {
		if (manifastFileCorrupt) {
			setErrorMessage("App打包参数配置不完整，请点击<a>参数配置</a>补全相关信息");
			return;
		}
		boolean iosEnable = iosCheckButton.getSelection();
		boolean androidEnable = androidCheckButton.getSelection();

		boolean iphone = iosIPhoneButton.getSelection();
		boolean ipad = iosIPadButton.getSelection();

		boolean iosCertEnable = iosEnable && iosLicenseCheckButton.getSelection();
		boolean androidCertEnable = androidEnable
				&& androidSelfCertCheckButton.getSelection();

		String iosAppID = iosAppIDText.getText().trim();

		String androidPackagename = androidPackagenameText.getText().trim();

		showDescriptions(e);
		// With neither device ticked, the stored devices value is left unchanged. The error branch
		// below reports the missing choice.
		if (iosEnable) {
			if (iphone && !ipad) {
				appConfig.getPlus().getDistribute().getApple().setDevices("iphone");
			} else if (!iphone && ipad) {
				appConfig.getPlus().getDistribute().getApple().setDevices("ipad");
			} else if (iphone && ipad) {
				appConfig.getPlus().getDistribute().getApple().setDevices("universal");
			}
		}
		File iosProfile = null;
		File iosCertFile = null;
		File androidCertFile = null;

		// If neither platform is ticked, type keeps its previous value, which starts as ALL.
		if (iosEnable && androidEnable) {
			type = VerificationPlatform.ALL;
		} else if (iosEnable) {
			type = VerificationPlatform.IOS;
		} else if (androidEnable) {
			type = VerificationPlatform.ANDROID;
		}
		// verify returns manifest paths mapped to messages. The "iconsplashchanged" entry is a
		// notice, not an error: it only suppresses the reminder below and is removed before the
		// emptiness test.
		Map<String, String> map = ManifastConfigurationVerification.verify(
				appConfig, project, type, true, true);
		IEclipsePreferences prefs = EclipseUtil.instanceScope().getNode(
				"com.prirovio.pack.ui");
		// The reminder appears at most once per dialog, because isReminded blocks repeats on every
		// keystroke. The preference is written only when the user ticks the dialog's box, and then
		// it suppresses the reminder for good.
		if (!debugMode
				&& (map.isEmpty() || map.get("iconsplashchanged") == null)
				&& !prefs.getBoolean(
						"com.prirovio.ui.remind_user_rundevices_selector", false)
				&& !isReminded) {
			isReminded = true;
			RemindUserRunInDevicesDialog remindUserRunInDevicesDialog = new RemindUserRunInDevicesDialog(
					UIUtils.getActiveShell());
			remindUserRunInDevicesDialog.open();
			if (remindUserRunInDevicesDialog.isChecked()) {
				prefs.putBoolean(
						"com.prirovio.ui.remind_user_rundevices_selector",
						remindUserRunInDevicesDialog.isChecked());
			}
		}
		map.remove("iconsplashchanged");
		
		// With iOS certificate fields off, a decoration left on a non-empty app id, such as a
		// profile mismatch from checkAppleCert, is cleared so it no longer blocks validation.
		if(!iosCertEnable && StringUtil.isNotBlank(iosAppIDText.getText())){
			textDecoration.get(iosAppIDText).setDescriptionText(null);
			textDecoration.get(iosAppIDText).hide();
		}
		
		if (!iosEnable && !androidEnable) {
			setErrorMessage("请选择打包的终端平台");
		} else if (iosEnable && !iphone && !ipad) {
			setErrorMessage("请选择支持的iOS平台(iPhone、iPad)");
		} else if (type != null && !(localInfoList = map).isEmpty()) {
			setErrorMessage("App打包参数配置不完整，请点击<a>参数配置</a>补全相关信息");
		} else if (iosEnable && StringUtil.isBlank(iosAppID)) {
			setErrorMessage("iOS AppID不能为空");
		} else if(iosEnable && !iosAppID.matches("[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9\\-]+)*")){
			setErrorMessage("iOS AppID只能包含数字、字母、点、短横线");
		} else if(iosCertEnable && (StringUtil.isBlank(iosAppID)
						|| StringUtil.isBlank(iosProfileText.getText())
						|| StringUtil.isBlank(iosCertFileText.getText()))){
			setErrorMessage("请完整填写 iOS开发者证书 相关信息");
			
		} else if (androidEnable
				&& StringUtil.isBlank(androidPackagename) ) {
			setErrorMessage("Android包名不能为空");
		} else if(androidEnable && StringUtil.isNotBlank(androidPackagename) && !androidPackagename.matches("([a-zA-Z]+[a-zA-Z0-9_]*)(\\.[a-zA-Z]+[a-zA-Z0-9_]*)+")){
			setErrorMessage("Android包名只能包含数字、字母、下划线，并且至少以.分隔为两段内容，每段内容必须以字母开头");
		} else if(androidCertEnable && (StringUtil.isBlank(androidCertNameText.getText())
				|| StringUtil.isBlank(androidPackagename)
						||  StringUtil.isBlank(androidCertPasswordText.getText())
						|| StringUtil.isBlank(androidCertFileText.getText()))){
			setErrorMessage("请完整填写 Google开发者证书 相关信息");
		} else if(iosCertEnable && (iosProfile = ManifastConfigurationVerification.getFileExists(project,iosProfileText.getText())) == null){
			setErrorMessage("iOS开发者证书的profile文件不存在，请重新选择");
		} else if(iosCertEnable && (iosCertFile = ManifastConfigurationVerification.getFileExists(project,iosCertFileText.getText())) == null){
			setErrorMessage("iOS开发者证书的私钥证书不存在，请重新选择");
		} else if(androidCertEnable && (androidCertFile = ManifastConfigurationVerification.getFileExists(project,androidCertFileText.getText())) == null){
			setErrorMessage("Google开发者证书的证书文件不存在，请重新选择");
		} else {
			// An enabled Text whose decoration still carries a message, for instance from a
			// certificate check after a failed OK, blocks packing. Its id decides whether it
			// counts as an iOS or an Android error.
			Set<Text> texts = textDecoration.keySet();
			boolean hasError = false;
			boolean isAppleCertError = false;
			boolean isAndroidCertError = false;
			for (Text text : texts) {
				String desc = textDecoration.get(text).getDescriptionText();
				if(!text.isEnabled() || desc == null){
					continue;
				}
				// Once the iOS flag is set, later Texts can only set the Android flag. The loop
				// stops as soon as both flags are set.
				if(!isAppleCertError && iosCertEnable && ((String)text.getData("id")).contains(".apple.")){
					isAppleCertError = true;
				}else if(!isAndroidCertError && androidCertEnable && ((String)text.getData("id")).contains(".google.")){
					isAndroidCertError = true;
				}
				if(isAppleCertError && isAndroidCertError)
					break;
			}
			String errorMessage = null;
			if(isAppleCertError && isAndroidCertError){
				errorMessage = "iOS、Google开发者证书信息有误，请重新填写相关信息";
			}else if(isAppleCertError){
				errorMessage = "iOS开发者证书信息有误，请重新填写相关信息";
			}else if(isAndroidCertError){
				errorMessage = "Google开发者证书信息有误，请重新填写相关信息";
			}
			if(errorMessage != null){
				setErrorMessage(errorMessage);
			}
			hasError = isAppleCertError || isAndroidCertError;
			// Field values reach appConfig only here, after every check has passed. Certificate
			// data is copied only for own-certificate builds.
			if(!hasError){
				if(iosEnable){
					AppleProfile appleProfile = appConfig.getPlus().getDistribute().getApple();
					if(appleProfile == null){
						appleProfile = new AppleProfile();
						appConfig.getPlus().getDistribute().setApple(appleProfile);
					}
					appleProfile.setAppid(iosAppID);
					if(iosCertEnable){
						appleProfile.setPassword(iosCertPasswordText.getText());
						appleProfile.setMobileprovision(iosProfile.getAbsolutePath());
						appleProfile.setP12(iosCertFile.getAbsolutePath());
					}
				}
				
				if(androidEnable){
					GoogleProfile googleProfile = appConfig.getPlus().getDistribute().getGoogle();
					if(googleProfile == null){
						googleProfile = new GoogleProfile();
						appConfig.getPlus().getDistribute().setGoogle(googleProfile);
					}
					googleProfile.setPackagename(androidPackagename);
					if(androidCertEnable){
						googleProfile.setAliasname(androidCertNameText.getText());
						googleProfile.setPassword(androidCertPasswordText.getText());
						googleProfile.setKeystore(androidCertFile.getAbsolutePath());
					}
				}
				setErrorMessage(null);
				Button button = getButton(IDialogConstants.OK_ID);
				// getButton returns null before the button bar exists. OK also stays disabled
				// while the promotion request is still pending.
				if(button != null){
					button.setEnabled(!isInitFromServering);
				}
				// Outside debug mode, the idle-resource check runs after each successful
				// validation.
				if(!debugMode){
					checkIdleResources();
				}
			}
		}
	}

	/**
	 * Walks the project's folders through resource proxies, skipping the top-level unpackage
	 * folder. The first non-hidden folder whose name ends in ".app" in any case, such as
	 * www/Demo.APP, stops the walk with a CANCEL status that carries its path. The user's answer
	 * to the confirm prompt becomes the result. Any other failure is logged, and then the result
	 * is true.
	 */
	private boolean checkAlertAppDir() {
		try {
			project.accept(new IResourceProxyVisitor() {
				@Override
				public boolean visit(IResourceProxy proxy) throws CoreException {
					if (proxy.getType() == IResource.FOLDER) {
						if (proxy.getName().equals("unpackage")
								&& project.equals(proxy.requestResource()
										.getParent())) {
							return false;// 如果是项目中 用于存放打包资源的目录 不检查并有可能报错
						}
						if (!proxy.getName().startsWith(".")
								&& proxy.getName().toLowerCase()
										.endsWith(".app")) {
							throw new CoreException(new Status(IStatus.CANCEL,
									"com.prirovio.pack.ui", proxy
											.requestResource()
											.getProjectRelativePath()
											.toString()));
						}
						return true;
					} else if (proxy.getType() == IResource.PROJECT) {
						return true;
					}
					// Files return false; they have no children to visit anyway.
					return false;
				}
			}, IResource.NONE);
		} catch (CoreException e) {
			if (e.getStatus().getSeverity() == IStatus.CANCEL) {
				return MessageDialog
						.openConfirm(
								getShell(),
								"提醒",
								"检测到项目下存在.app结尾的目录，这会导致提交appstore审核失败，是否继续打包？\r\n"
										+ "目录路径：  "
										+ e.getStatus().getMessage());
			} else {
				IdeLog.logError(PackUiActivator.getDefault(), e);
			}
		} catch (Exception e) {
			IdeLog.logError(PackUiActivator.getDefault(), e);
		}
		return true;
	}

	/**
	 * Runs three independent checks: the key store, the profile against the app id, and the
	 * pairing of the two. Every failure adds a status and decorates the field involved. An empty
	 * list means the iOS certificate data is usable.
	 */
	private List<Status> checkAppleCert() {
		List<Status> result = new ArrayList<Status>();
		String appid = iosAppIDText.getText().trim();
		String password = iosCertPasswordText.getText();
		String profileFile = iosProfileText.getText();
		String certFile = iosCertFileText.getText();
		KeyStore keyStore = null;
		try {
			// A load error whose message starts with a known wrong-password text counts as a bad
			// password. Any other load error counts as a file that is not a PKCS#12 store.
			keyStore = SignUtils.getKeyStore("PKCS12", certFile, password);
		} catch (Exception e) {
			// failed to decrypt safe contents entry
			// A file that is no key store at all may fail without a message.
			if (!String.valueOf(e.getMessage()).startsWith(
					"failed to decrypt safe contents entry")
					&& !String.valueOf(e.getMessage()).startsWith("Sequence tag error")
					&& !String.valueOf(e.getMessage()).startsWith("keystore password was incorrect")) {
				Status status = new Status(IStatus.ERROR,
						"com.prirovio.pack.ui", "iOS 私钥证书不是有效的p12文件");
				result.add(status);
				showDescription(iosCertFileText, status.getMessage());
			} else {
				Status status = new Status(IStatus.ERROR,
						"com.prirovio.pack.ui", "iOS 私钥密码不正确");
				result.add(status);
				showDescription(iosCertPasswordText, status.getMessage());
			}
		}
		Mobileprovision profile = SignUtils.getMobileprovision(new File(
				profileFile));
		if (profile == null) {
			Status status = new Status(IStatus.ERROR,
					"com.prirovio.pack.ui", "iOS profile文件不是有效的mobileprovision文件");
			result.add(status);
			showDescription(iosProfileText, status.getMessage());
		} else {
			// The && binds tighter than ||. An id without a wildcard must match exactly. With a
			// wildcard, the id becomes a pattern: "com.demo.*" turns into "com\.demo\..*", which
			// matches "com.demo.app" but not "com.other.app".
			if (!profile.getApplicationIdentifier().contains("*")
					&& !appid.equals(profile.getApplicationIdentifier())
					|| profile.getApplicationIdentifier().contains("*")
					&& !appid.matches(profile.getApplicationIdentifier()
							.replace(".", "\\.").replace("*", ".*"))) {
				Status status = new Status(IStatus.ERROR,
						"com.prirovio.pack.ui", "iOS appID与profile文件不匹配, profile文件中appID为 " + profile.getApplicationIdentifier());
				result.add(status);
				showDescription(iosAppIDText, status.getMessage());
			}else if(!profile.isSupportApsEnvironment() && appConfig.getPermissions() != null && appConfig.getPermissions().getPush() != null){
				Status status = new Status(IStatus.ERROR,
						"com.prirovio.pack.ui", "iOS profile文件不支持推通知功能，但manifest.json中选择了Push(消息推送)模块，请重新生成profile文件或去除Push模块");
				result.add(status);
				showDescription(iosProfileText, status.getMessage());
			}
		}

		// Each certificate in the store is compared with every certificate in the profile. The
		// first match is checked against the current time and ends the method, whether or not it
		// is valid. If nothing matches, both the profile and the certificate fields are marked as
		// mismatched.
		if (keyStore != null&&profile!=null) {
			try {
				Certificate[] profileCerts = profile.getCertificates();
				Enumeration<String> aliases = keyStore.aliases();
				while(aliases.hasMoreElements()){
					Certificate keyStoreCert = keyStore.getCertificate(aliases.nextElement());
					for (Certificate profileCert : profileCerts) {
						if (profileCert.equals(keyStoreCert)) {
							if (profileCert instanceof X509Certificate) {
								try {
									((X509Certificate) profileCert)
											.checkValidity();
									return result;
								} catch (CertificateExpiredException e) {
									Status status = new Status(
											IStatus.ERROR,
											"com.prirovio.pack.ui", "iOS 证书文件已过期，请重新生成证书");
									result.add(status);
									showDescription(iosCertFileText,
											status.getMessage());
								} catch (CertificateNotYetValidException e) {
									Status status = new Status(
											IStatus.ERROR,
											"com.prirovio.pack.ui", "iOS 证书文件尚未生效");
									result.add(status);
									showDescription(iosCertFileText,
											status.getMessage());
								}
							}
							return result;
						}
					}
				}
				Status status = new Status(
						IStatus.ERROR, "com.prirovio.pack.ui", "iOS profile文件与私钥证书文件不匹配");
				result.add(status);
				showDescription(iosProfileText, status.getMessage());
				showDescription(iosCertFileText, status.getMessage());
			} catch (KeyStoreException e) {
				// 无法读取证书时不再继续检查
			}
		}
		return result;
	}

	/**
	 * Loads the file as JKS and tells a wrong password apart from an invalid file by the exception
	 * message. It then checks that the alias exists, that its key opens with the store password
	 * and that its certificate is currently valid.
	 */
	private List<Status> checkAndroidCert() {
		List<Status> result = new ArrayList<Status>();
		String alias = androidCertNameText.getText().trim();
		String password = androidCertPasswordText.getText();
		String certFile = androidCertFileText.getText();
		KeyStore keyStore = null;
		try {
			keyStore = SignUtils.getKeyStore("JKS", certFile, password);
		} catch (Exception e) {
			// These message prefixes are how a JKS and a PKCS12 store report a wrong store
			// password; every other load failure is treated as an invalid file.
			if (String.valueOf(e.getMessage()).startsWith(
					"Keystore was tampered with, or password was incorrect")
					|| String.valueOf(e.getMessage()).startsWith("keystore password was incorrect")) {
				Status status = new Status(IStatus.ERROR,
						"com.prirovio.pack.ui", "Android 私钥密码不正确 ");
				result.add(status);
				showDescription(androidCertPasswordText, status.getMessage());
			} else {
				Status status = new Status(IStatus.ERROR,
						"com.prirovio.pack.ui", "Android 证书文件不是有效的keystore文件");
				result.add(status);
				showDescription(androidCertFileText, status.getMessage());
			}

		}
		if (keyStore != null) {
			try {
				if (!keyStore.containsAlias(alias)) {
					Status status = new Status(IStatus.ERROR,
							"com.prirovio.pack.ui", "Android 证书别名不正确");
					result.add(status);
					showDescription(androidCertNameText, status.getMessage());
				} else {
					// The key is read only to prove that the store password also unlocks it. A
					// failure is caught below as UnrecoverableKeyException and reported as a bad
					// password.
					keyStore.getKey(alias, password.toCharArray());
					Certificate cert = keyStore.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						try {
							((X509Certificate) cert).checkValidity();
						} catch (CertificateExpiredException e) {
							Status status = new Status(IStatus.ERROR,
									"com.prirovio.pack.ui", "Android 证书文件已过期，请重新生成证书");
							result.add(status);
							showDescription(androidCertFileText,
									status.getMessage());
						} catch (CertificateNotYetValidException e) {
							Status status = new Status(IStatus.ERROR,
									"com.prirovio.pack.ui", "Android 证书文件尚未生效");
							result.add(status);
							showDescription(androidCertFileText,
									status.getMessage());
						}
					}
				}
			} catch (KeyStoreException e) {

			} catch (UnrecoverableKeyException e) {
				Status status = new Status(
						IStatus.ERROR, "com.prirovio.pack.ui", "Android 证书密码不正确"); 
				result.add(status);
				showDescription(androidCertPasswordText,
						status.getMessage());
			} catch (NoSuchAlgorithmException e) {
				
			}
		}
		return result;
	}

	/**
	 * Decorates the first enabled Text whose id equals the given manifest path. Disabled matches
	 * are skipped, and with no match nothing happens. Map iteration order is unspecified.
	 */
	private void showDescription(String id, String message) {
		Set<Text> texts = textDecoration.keySet();
		for (Text text : texts) {
			if(text.isEnabled() && id.equals(text.getData("id"))){
				textDecoration.get(text).setDescriptionText(message);
				textDecoration.get(text).show();
				return;
			}
		}
	}

	private void showDescription(Text text, String message) {
		textDecoration.get(text).setDescriptionText(message);
		textDecoration.get(text).show();
	}

	/**
	 * For each enabled Text: a blank value gets the "cannot be empty" message, except the iOS
	 * password, which may be empty. A file field pointing at a missing file gets the missing-file
	 * message.
	 */
	private void showDescriptions(TypedEvent e) {
		Set<Text> texts = textDecoration.keySet();
		for (Text text : texts) {
			ControlDecoration c = textDecoration.get(text);
			if(c != null){
				if (text.isEnabled()) {
					if(text != iosCertPasswordText && StringUtil.isBlank(text.getText())){
						c.setDescriptionText("不能为空");
						c.show();
					}else if(text.getData("file") != null && ManifastConfigurationVerification.getFileExists(project,text.getText()) == null){
						c.setDescriptionText("文件不存在，请重新选择");
						c.show();
					} else if ((c.isVisible() && "不能为空".equals(c.getDescriptionText()))
							|| (e != null && text == e.getSource() && e instanceof ModifyEvent)) {
						c.setDescriptionText(null);
						c.hide();
					} else if (!c.isVisible() && c.getDescriptionText() != null) {
						c.show();
					}
				} else {
					c.setDescriptionText(null);
					c.hide();
				}
			}
		}
	}

	/**
	 * Create the help link shown in the button bar.
	 * 
	 * @param parent
	 */
	protected Control createHelpControl(Composite parent) {
		// The button bar's layout gains one column so the link sits beside the buttons.
		Link link = new Link(parent, SWT.READ_ONLY);
		((GridLayout) parent.getLayout()).numColumns++;
		link.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		if (!debugMode) {
			link.setText("注：APP云端打包使得你不需要配置Xcode和Android SDK\r\n"
					+ "      DCloud郑重承诺不保留任何开发者证书及开发者信息");
			link.setToolTipText(IDialogConstants.HELP_LABEL);
			link.setForeground(parent.getDisplay().getSystemColor(
					SWT.COLOR_RED));
			link.setBounds(153, 344, 130, 17);
			link.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					Desktop desk = Desktop.getDesktop();
					if ("Hello HTML5+".equals(e.text)) {
						try {
							desk.browse(URI.create("http://www.vendor.example/helloh5/"));
						} catch (Exception e1) {
						}
					} else if ("Hello mui".equals(e.text)) {
						try {
							desk.browse(URI.create("http://www.vendor.example/hellomui/"));
						} catch (Exception e1) {
						}
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		} else {
			link.setText("注：DCloud郑重承诺不保留任何开发者证书及开发者信息");
			link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
			link.setBounds(153, 344, 130, 17);
		}
		return link;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	protected void createButtonsForButtonBar(Composite parent) {

		// The OK button is the default button, so Enter starts packing once it is enabled.
		createButton(parent, IDialogConstants.OK_ID, "打包", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Opening requires a login. If the user is still not logged in after the login dialog, the
	 * dialog never opens and OK is returned.
	 */
	public int open() {
		if (!UserAuth.isLoginSucess()) {
			NewUserLoginDialog window = new NewUserLoginDialog(
					UIUtils.getActiveShell());
			window.open();
		}
		if (!UserAuth.isLoginSucess()) {
			return OK;
		}

		// find matches jobs through belongsTo. If a packaging job already runs for this project,
		// its progress dialog is brought forward instead of opening a second packaging dialog.
		Job[] jobs = Job.getJobManager().find(hmobileProject);
		if (jobs != null && jobs.length > 0) {
			for (Job job : jobs) {
				if (job instanceof MakePackageJob) {
					((MakePackageJob) job).showJob();
					return OK;
				}

			}
		}

		return super.open();
	}

	/**
	 * The request runs off the UI thread. The finally block always posts the UI update, even after
	 * a failure, so the loading animations are always replaced and OK can become enabled.
	 */
	private void initFromServer() {
		isInitFromServering = true;
		Thread initThread = new Thread("initFromServerThread") {
			public void run() {
				long start = System.currentTimeMillis();
				try {
					HttpClientUtils http = HttpClientUtils
							.getInstance("ProjectAction!checkPromotion");
					http.addRequestBody("appid", appConfig.getAppid());
					ResponseObj response = http.excute();
					if (response.isOk()) {
						JSONObject body = response.getBody();
						// A value of 1 means already opened. These fields are written on this
						// thread and read on the UI thread only after the asyncExec below.
						isAdAlreadyOpened = body.getInt("ad") == 1;
						isExchangeAlreadyOpened = body.getInt("exchange") == 1;
						adid = body.getString("adid");							
					} else {
						// Connection errors are logged as server-busy for HTTP codes of 500 and
						// up, and as connection failures otherwise. Other failures log the
						// server's description.
						if (response.isConnectionError()) {
							if (response.getHttpErrorCode() >= 500) {
								IdeLog.logError(PackUiActivator.getDefault(),
										"获取应用信息失败，云端服务器繁忙");
							} else {
								IdeLog.logError(PackUiActivator.getDefault(),
										"获取应用信息失败，连接云端服务器失败");
							}
						} else{
							IdeLog
							.logError(
									PackUiActivator.getDefault(),
									new StringBuilder("获取应用信息失败，错误原因：")
											.append(response.getRspdesc())
											.toString());
						}
					}
				} catch (Throwable e1) {
					IdeLog.logError(PackUiActivator.getDefault(), e1);
				} finally {
					// Pads the total time to at least one second. For example, a reply after 300
					// ms is followed by roughly seven 100 ms sleeps.
					while (System.currentTimeMillis() - start < 1000) {
						try {
							sleep(100);
						} catch (InterruptedException e) {
						}
					}
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							isInitFromServering = false;
							// If the dialog closed before the reply arrived, only the flag is
							// cleared.
							if (adsGroup == null || adsGroup.isDisposed() || exchangeGroup == null || exchangeGroup.isDisposed()) {
								return;
							}
							try {
								// Redraw is off while both groups are rebuilt and initializeBounds
								// resizes the shell. validation then runs again so OK can become
								// enabled.
								titleLabel.getParent().setRedraw(false);
								if (getContents() != null) {
									getContents().setRedraw(false);
								}
							} catch (Exception e) {
								IdeLog.logError(PackUiActivator.getDefault(), e);
							}
							fillAdsComposite();
							fillExchangeComposite();
							initializeBounds();

							try {
								titleLabel.getParent().setRedraw(true);
								if (getContents() != null) {
									getContents().setRedraw(true);
								}
							} catch (Exception e) {
								IdeLog.logError(PackUiActivator.getDefault(), e);
							}
							validation(null);
						}
					});
				}
			}
		};
		initThread.start();
	}

	/**
	 * First collects the chosen modes and runs the local certificate checks. If both lists are
	 * empty, it passes through a series of prompts, each of which can stop the flow, then hides
	 * the dialog and schedules the packaging job. Otherwise it shows the certificate errors and
	 * stays open.
	 */
	protected void okPressed() {

		boolean needConfusion = needConfusionButton == null ? false
				: needConfusionButton.getSelection();
		boolean iosEnable = iosCheckButton.getSelection();
		boolean androidEnable = androidCheckButton.getSelection();
		// One mode is added per selected radio of a ticked platform. For example, iOS with a
		// certificate plus Android with the shared certificate gives [IOS_APPSTORE, ANDROID_PB].
		// Only own-certificate modes run the local certificate checks.
		List<PackPlatform> phoneModules = new ArrayList<PackPlatform>();
		if (iosEnable && iosJailbreakCheckButton.getSelection()) {
			phoneModules.add(PackPlatform.IOS_PB);
		}
		List<Status> appleCertError = new ArrayList<Status>();
		if (iosEnable && iosLicenseCheckButton.getSelection()) {
			phoneModules.add(PackPlatform.IOS_APPSTORE);
			appleCertError = this.checkAppleCert();
		}
		if (androidEnable && androidDcloudCertCheckButton.getSelection()) {
			phoneModules.add(PackPlatform.ANDROID_PB);
		}
		List<Status> androidCertError = Collections.emptyList();
		if (androidEnable && androidSelfCertCheckButton.getSelection()) {
			phoneModules.add(PackPlatform.ANDROID_GOOGLEPLAY);
			androidCertError = this.checkAndroidCert();
		}
		
		if (appleCertError.isEmpty() && androidCertError.isEmpty()) {
			
			// Settings are saved before the prompts, so the choices survive if a prompt stops the
			// flow.
			saveDialogSettings();
			
			// App Store builds want at least three segments. "com.demo" passes validation but
			// triggers this prompt, while "com.demo.app" does not. Any answer other than the first
			// button, closing the prompt included, returns to the app id field.
			if(iosEnable 
					&& iosLicenseCheckButton.getSelection()
						&&  !iosAppIDText.getText().trim().matches("[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9\\-]+){2,}")){

				int result = new MessageDialog(null, "提醒", null, "iOS安装包如果要上传AppStore，AppID必须至少以.分隔为三段内容，否则可能导致上传失败，当前AppID不符合此要求，是否继续打包？", MessageDialog.INFORMATION, new String[] {"不上传AppStore，继续打包", "修改AppID"}, 0).open();
				if(result != 0){
					certTabFolder.setSelection(0);
					iosAppIDText.setFocus();
					return;
				}
			}
			
			// The ".app" folder check applies only to iOS certificate builds. A declined confirm
			// stops packing.
			if(iosEnable && iosLicenseCheckButton.getSelection() && !checkAlertAppDir()){
				return;
			}
			// A true result from the idle-resource warning stops packing.
			if(openIdleWarningDialog("忽略并继续打包"))return;//检查是否有无效静态资源
			
			// The first button continues packing. The second closes this dialog and opens the
			// editor with the missing permissions as hints. Closing the prompt returns
			// SWT.DEFAULT, which stops without closing.
			if(androidEnable){
				Map<String, String> infos = ManifastConfigurationVerification.verifyPermission(appConfig, project, VerificationPlatform.ALL);
				if(!infos.isEmpty()){
					int result = new MessageDialog(null, "提醒", null, "可能缺少必要的android权限，是否现在添加？\n缺少Android权限可能会导致某些功能不可用，如缺少android.hardware.camera权限会导致调用摄像头失败。\n请确认manifest模块权限配置中标黄的权限是否真的不需要。", MessageDialog.INFORMATION, new String[] {"确认没有缺少权限，继续打包", "立即添加缺少的权限"},0).open();
					if(result == 1){
						saveDialogSettings();
						close();
						editWithErrorInfo(project,null,infos,null, type);
						return;
					}else if(result == SWT.DEFAULT){
						return;
					}
				}
			}
			// Ad types are sent only when ads are being opened now. Already-opened ads send an
			// empty map, but the permissions are still added.
			HashMap<String, Boolean> ads = new HashMap<String, Boolean>();
			boolean openAds = hasOpenAds();
			if (openAds) {
				if (!isAdAlreadyOpened) {
					ads.put("push", adsPushCheck.getSelection());
					ads.put("rp", adsRpCheck.getSelection());
					ads.put("splash", adsSplashCheck.getSelection());
				}
				addAdsPermissions();
			}
			boolean openExchange = isExchangeAlreadyOpened
					|| exchangeCheck.getSelection();

			// The dialog is hidden rather than closed, so the job's result handler can show it
			// again for corrections.
			final Shell shell = getShell();
			saveDialogBounds(shell);
			shell.setVisible(false);
			IProgressService progressService = PlatformUI.getWorkbench()
					.getProgressService();
			// Single-element arrays let the job and its callbacks share mutable flags with this
			// method.
			final boolean[] cancelable = { true };
			final Runnable[] notify = new Runnable[] { null };
			String addDesc;
			if (openAds && openExchange) {
				addDesc = "\r\n你已开通广告、换量联盟，请记得在开发者中心完成后续配置";
			} else if (openAds) {
				addDesc = "\r\n你已开通广告，请记得在开发者中心完成后续配置";
			} else if (openExchange) {
				addDesc = "\r\n你已开通换量联盟，请记得在开发者中心完成后续配置";
			} else {
				addDesc = "";
			}
			MakePackageJob makePackageJob = new MakePackageJob(
					new StringBuilder("APP云端打包 - ").append(project.getName())
							.append("项目").toString()) {
				private ProgressMonitorDialog progressMonitorDialog = null;

				// Belongs to a family that is this same HMobileProject or any HMobileProject for
				// the same project. open() relies on this to find a running job.
				@Override
				public boolean belongsTo(Object family) {
					if (family instanceof HMobileProject) {
						if (!family.equals(hmobileProject)
								&& !project.equals(((HMobileProject) family)
										.getProject())) {
							return false;
						}
						return true;
					}
					return false;
				}

				// The task has 110 units, and the status check uses the first 10. If
				// cancelAppPackage returns false, the job ends as canceled before anything is
				// submitted.
				public IStatus run(IProgressMonitor monitor) {
					webInfoList.clear();
					final Map<String, String> infos = new LinkedHashMap<String, String>();
					final String[] error = new String[] { null };
					try {
						monitor.beginTask(getName(), 110);
						monitor.subTask(new StringBuilder("检查云端打包状态...")
								.append(addDesc).toString());
						if (!ViewPackStatusManager.cancelAppPackage(
								appConfig.getAppid(), true)) {
							cancel();
							return Status.CANCEL_STATUS;
						}
						monitor.worked(10);
						MakePackage makePackage = new MakePackage(hmobileProject, appConfig, phoneModules,debugMode);
						makePackage.makePackage(adid, ads, openExchange,
								needConfusion, addDesc, new Runnable() {
									@Override
									public void run() {
										cancelable[0] = false;
										try {
											if (progressMonitorDialog != null) {
												progressMonitorDialog
														.setCancelable(false);
											}
										} catch (Throwable e) {
											IdeLog
													.logError(
															PackUiActivator
																	.getDefault(),
															e);
										}
									}
								}, monitor);
					} catch (CoreException e) {
						e.printStackTrace();
						// Code 1004 carries ";"-separated "node|description" entries. For example,
						// "manifest.plus.distribute.google.keystore|bad;manifest.name|missing"
						// puts the keystore entry in infos and the name entry in webInfoList. The
						// devices node always goes to webInfoList.
						if (e.getStatus().getCode() == 1004) {

							String[] codes = e.getMessage().split(";");
							for (String code : codes) {
								String node = code;
								String desc = null;
								int index = code.indexOf("|");
								if (index > 0) {
									node = code.substring(0, index);
									desc = code.substring(index + 1, code
											.length());
								}
								if (node.equals("manifest.plus.distribute.apple.devices") || (node.indexOf("manifest.plus.distribute.apple.") < 0 && node.indexOf("manifest.plus.distribute.google.") < 0)) {
									webInfoList.put(node, desc);
								} else {
									infos.put(node, desc);
								}
							}
							// The first field error, in server order kept by LinkedHashMap,
							// decides whether the message names the iOS or the Google certificate.
							if (!infos.isEmpty()) {
								String id = infos.keySet().iterator().next();
								if (id.indexOf(".apple.") > 0) {
									error[0] = "iOS开发者证书信息有误，请重新填写相关信息";
								} else {
									error[0] = "Google开发者证书信息有误，请重新填写相关信息";
								}
							} else if (!webInfoList.isEmpty()) {
								error[0] = "App打包参数配置错误，是否重新配置?";
							}
							setReturnCode(CANCEL);
						} else {
							// Other CoreExceptions show their message. A status coded OK keeps the
							// return code unchanged.
							error[0] = e.getMessage();
							if (e.getStatus().getCode() != IStatus.OK) {
								setReturnCode(CANCEL);
							}
						}
					} catch (Exception e) {
						// Any other exception is logged, and its error dialog is deferred until
						// the result handler runs on the UI thread.
						notify[0] = new Runnable() {
							@Override
							public void run() {
								ErrorDialog.openError(
										getShell(),
										"APP云端打包失败",
										"APP云端打包时出现异常",
										StatusUtil.newStatus(IStatus.ERROR, e
												.getMessage(), e));
							}
						};
						IdeLog.logError(PackUiActivator.getDefault(), e);
					} finally {
						// The dialog is reshown after a user cancel only while the job was still
						// cancelable.
						final boolean[] reshow = new boolean[] { monitor
								.isCanceled()
								&& cancelable[0] }; // 如果用户点击取消则重新显示对话框
						monitor.done();
						// This replaces any earlier notify, so the final handler runs after every
						// run; it shows the exception one first and reshows the dialog.
						final Runnable failure = notify[0];
						notify[0] = new Runnable() {
							@Override
							public void run() {
								// Exceptions and field errors decorate the fields, report the
								// error and reshow the dialog. Errors found only in the manifest
								// offer the editor instead: accepting it opens the editor and
								// closes the dialog, declining reshows it. With no error and no
								// reshow, the success prompt may open the status page before the
								// dialog closes.
								boolean hasError = false;
								boolean fReshow = reshow[0];
								if (failure != null) {// 打包异常 重新显示对话框
									failure.run();
									hasError = true;
									fReshow = true;
								}
								if (error.length > 0 && error[0] != null) {// 当前打包失败 重新填写
									hasError = true;
									if (!infos.isEmpty() || webInfoList.isEmpty()) {
										for (String path : infos.keySet()) {
											showDescription(path, infos
													.get(path));
										}
										fReshow = true;
										MessageDialog.openError(UIUtils
												.getActiveWorkbenchWindow()
												.getShell(), "APP云端打包失败",
												error[0]);
									} else if (!webInfoList.isEmpty()) {
										fReshow = !MessageDialog
												.openConfirm(
														UIUtils
																.getActiveWorkbenchWindow()
																.getShell(),
														"APP云端打包失败",
														error[0]);
										if(!fReshow){
											Map<String, String> errors = new HashMap<String, String>();
											errors.putAll(localInfoList);
											errors.putAll(webInfoList);
											editWithErrorInfo(project,errors,null, null,type);
										}
									}
								}
								if (fReshow && !shell.isDisposed()) {
									shell.setVisible(true);
								} else {
									if (!hasError) {
										MessageWithLinkDialog dialog = new MessageWithLinkDialog(
												UIUtils
														.getActiveWorkbenchWindow()
														.getShell(),
												"APP云端打包成功",
												null,
												new StringBuilder(project.getName())
														.append(
																"已成功提交云端，是否查看当前打包状态？")
														.toString(),
												MessageDialog.CONFIRM,
												new String[] { IDialogConstants.OK_LABEL,
														IDialogConstants.CANCEL_LABEL }, 0);
										dialog.create();
										if (dialog.open() == 0) {
											ViewPackStatusWizardPage
													.open(project.getName());
										}
									}
									superOkPressed();
								}
							}
						};
					}
					return Status.OK_STATUS;
				}

				// Works only when the progress service is a ProgressManager. It creates the focus
				// dialog once and later only brings that dialog forward.
				public void showJob() {
					if (progressService instanceof ProgressManager) {
						if (progressMonitorDialog == null
								|| progressMonitorDialog.getShell() == null) {
							progressMonitorDialog = new ProgressMonitorFocusJobDialog(getShell());
							((ProgressMonitorFocusJobDialog) progressMonitorDialog).show(this, getShell());
						} else {
							if (progressMonitorDialog != null
									&& progressMonitorDialog.getShell() != null
									&& !progressMonitorDialog.getShell()
											.isDisposed()) {
								progressMonitorDialog.getShell().forceActive();
							}
						}

					}
				}
			};
			// Shown before scheduling, so the progress dialog is ready when the job starts.
			makePackageJob.showJob();
			// The listener is added before scheduling; the result handler is posted to the UI
			// thread once the job is done.
			makePackageJob.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (notify[0] != null) {
						shell.getDisplay().asyncExec(notify[0]);
					}
				}
			});
			makePackageJob.schedule();
		} else {
			// The message and tab follow whichever side failed. If both failed, the combined
			// message stays and the tab is unchanged.
			String errorMsg = "iOS、Google开发者证书信息有误，请重新填写相关信息";
			if (!appleCertError.isEmpty() && androidCertError.isEmpty()) {
				errorMsg = "iOS开发者证书信息有误，请重新填写相关信息";
				certTabFolder.setSelection(0);
			} else if (appleCertError.isEmpty() && !androidCertError.isEmpty()) {
				errorMsg = "Google开发者证书信息有误，请重新填写相关信息";
				certTabFolder.setSelection(1);
			}
			MultiStatus multiStatus = new MultiStatus(
					"com.prirovio.pack.ui", IStatus.OK,
					errorMsg, null);

			// Android statuses are appended to the iOS list, so one dialog lists both sides.
			appleCertError.addAll(androidCertError);

			final boolean[] hasIosNotificationError = new boolean[] { false };
			for (Status status : appleCertError) {
				multiStatus.add(status);
				if (!hasIosNotificationError[0]
						&& status.getMessage().contains(
								IOS_NOTIFICATION_TEXT)) {
					hasIosNotificationError[0] = true;
				}
			}
			// The error dialog opens with its details already expanded. constrainShellSize builds
			// the detail list at once and grows the height by the difference, keeping the width.
			ErrorDialog dialog = new ErrorDialog(getShell(),
					"开发者证书信息有误", null, multiStatus, IStatus.ERROR
							| IStatus.WARNING | IStatus.INFO) {

				private Composite contents;

				protected Control createContents(Composite parent) {
					contents = (Composite) super.createContents(parent);
					return contents;
				}

				protected void createButtonsForButtonBar(Composite parent) {
					// The extra column keeps the help link on the same row as the dialog's
					// buttons.
					if (hasIosNotificationError[0]) {
						((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
						((GridLayout) parent.getLayout()).numColumns++;
						Link button = new Link(parent, SWT.NONE);
						button
								.setText("<a>iOS profile文件不支持推通知功能解决方法</a>");
						button.setFont(JFaceResources.getDialogFont());
						button.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								try {
									Desktop desk = Desktop.getDesktop();
									desk
											.browse(URI.create("http://ask.vendor.example/article/1088"));
								} catch (Exception ex) {
									IdeLog.logError(PackUiActivator
											.getDefault(), ex);
								}
							}
						});
						button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
					}
					super.createButtonsForButtonBar(parent);
				}

				protected void constrainShellSize() {
					super.constrainShellSize();
					Point windowSize = getShell().getSize();
					Point oldSize = getShell().computeSize(SWT.DEFAULT,
							SWT.DEFAULT);
					createDropDownList(contents);

					getButton(IDialogConstants.DETAILS_ID).setText(
							IDialogConstants.HIDE_DETAILS_LABEL);
					getContents().getShell().layout();
					Point newSize = getShell().computeSize(SWT.DEFAULT,
							SWT.DEFAULT);
					// Maintain width
					getShell().setSize(
							new Point(windowSize.x, windowSize.y
									+ (newSize.y - oldSize.y)));
				}
			};
			dialog.open();
			// Validating again turns the decorations set by the checks into the blocking error
			// message.
			validation(null);
		}
	}

	/**
	 * Already-opened ads count as open without reading the check boxes.
	 */
	private boolean hasOpenAds() {
		if (isAdAlreadyOpened) {
			return true;
		}
		if (adsPushCheck.getSelection() || adsRpCheck.getSelection()
				|| adsSplashCheck.getSelection()) {// 只要开通任何广告都需要开通权限
			return true;
		}
		return false;
	}

	/**
	 * Runs once per project, guarded by a persistent property. If the Android permission set lacks
	 * any default, the defaults are added and manifest.json is rewritten for that path only. The
	 * property is set even when nothing had to be added.
	 */
	private void addAdsPermissions() {
		try {
			QualifiedName qualifiedName = new QualifiedName(
					"com.prirovio.pack.core", "addPermissions");
			String addPermissions = project.getPersistentProperty(qualifiedName);
			if (!Boolean.parseBoolean(addPermissions)) {
				Set<String> permissions = (Set<String>) ReflectUtils
						.newInstanceField(appConfig,
								"plus.distribute.google.permissions".split("\\."));
				List<String> defaultPermissions = Arrays
						.asList(Default_Permissions);
				if (!permissions.containsAll(defaultPermissions)) {
					permissions.addAll(defaultPermissions);
					HashSet<String> changedPaths = new HashSet<String>();
					changedPaths.add("plus.distribute.google.permissions");
					IFile configFile = project.getFile("manifest.json");
					File file = configFile.getLocation().makeAbsolute().toFile();
					String jsonString = FileUtils.readFileToString(file,
							"utf-8");
					Document doc = new Document(jsonString);
					AppConfigEditor.changeManifestJson(changedPaths, appConfig,
							doc);
					FileUtils.writeStringToFile(file, doc.get(), "utf-8");
				}
				project.setPersistentProperty(qualifiedName, "true");
			}
		} catch (Exception e) {
			HBLog.logError(PackActivator.getDefault(), e);
		}
	}

	/**
	 * Entries are whole XML elements compared as strings. An equivalent entry written with
	 * different spacing counts as missing.
	 */
	private static final String[] Default_Permissions = {
			"<uses-permission android:name=\"android.permission.RECORD_AUDIO\"/>",
			"<uses-permission android:name=\"android.permission.MODIFY_AUDIO_SETTINGS\"/>",
			"<uses-permission android:name=\"android.permission.CAMERA\"/>",
			"<uses-permission android:name=\"android.permission.FLASHLIGHT\"/>",
			"<uses-feature android:name=\"android.hardware.camera.autofocus\"/>",
			"<uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\"/>",
			"<uses-feature android:name=\"android.hardware.camera\"/>",
			"<uses-permission android:name=\"android.permission.WAKE_LOCK\"/>",
			"<uses-permission android:name=\"android.permission.VIBRATE\"/>",
			"<uses-permission android:name=\"android.permission.CALL_PHONE\"/>",
			"<uses-permission android:name=\"android.permission.INTERNET\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_WIFI_STATE\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/>",
			"<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\"/>",
			"<uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/>",
			"<uses-permission android:name=\"android.permission.READ_LOGS\"/>",
			"<uses-permission android:name=\"android.permission.MOUNT_UNMOUNT_FILESYSTEMS\"/>",
			"<uses-permission android:name=\"android.permission.WRITE_SETTINGS\"/>" };

	/**
	 * Lets the job's result handler call the parent okPressed directly, bypassing this class's
	 * override.
	 */
	private void superOkPressed() {
		super.okPressed();
	}

	/**
	 * Stores the type of a radio pair only when one of the pair is selected. The ad id is written
	 * to manifest.json only when it differs from the manifest's, or when the manifest has one
	 * while ads were not already open.
	 */
	protected IDialogSettings saveDialogSettings() {
		IDialogSettings setting = getDialogBoundsSettings();
		setting.put(getSettingKey(IOS_CHECK), iosCheckButton.getSelection());
		setting.put(getSettingKey(IPHONE_CHECK), iosIPhoneButton.getSelection());
		setting.put(getSettingKey(IPAD_CHECK), iosIPadButton.getSelection());
		setting.put(getSettingKey(IOS_APPID), iosAppIDText.getText());
		setting.put(getSettingKey(IOS_PROFILE), iosProfileText.getText());
		setting.put(getSettingKey(IOS_CERTFILE), iosCertFileText.getText());
		setting.put(getSettingKey(ANDROID_PACKNAME),
				androidPackagenameText.getText());
		setting.put(getSettingKey(ANDROID_CERTNAME), androidCertNameText.getText());
		setting.put(getSettingKey(ANDROID_CERTFILE), androidCertFileText.getText());
		if (iosJailbreakCheckButton.getSelection()) {
			setting.put(getSettingKey(IOS_TYPE_CHECK),
					(String) iosJailbreakCheckButton.getData("type"));
		}
		if (iosLicenseCheckButton.getSelection()) {
			setting.put(getSettingKey(IOS_TYPE_CHECK),
					(String) iosLicenseCheckButton.getData("type"));
		}
		setting.put(getSettingKey(ANDROID_CHECK),
				androidCheckButton.getSelection());
		if (androidDcloudCertCheckButton.getSelection()) {
			setting.put(getSettingKey(ANDROID_TYPE_CHECK),
					(String) androidDcloudCertCheckButton.getData("type"));
		}
		if (androidSelfCertCheckButton.getSelection()) {
			setting.put(getSettingKey(ANDROID_TYPE_CHECK),
					(String) androidSelfCertCheckButton.getData("type"));
		}
		if (adid != null) {
			String oldAdid = appConfig.getPlus() != null ? appConfig.getPlus()
					.getAdid() : null;
			if (!adid.equals(oldAdid) || StringUtil.isNotBlank(oldAdid)
					&& !isAdAlreadyOpened) {
				IFile configFile = project.getFile("manifest.json");
				File file = configFile.getLocation().makeAbsolute().toFile();
				try {
					IDocumentProvider documentProvider = JSONPlugin
							.getDefault().getJSONDocumentProvider();
					FileEditorInput fileEditorInput = new FileEditorInput(
							configFile);
					// Edits the JSON document through the shared document provider. Open editors
					// of the file are saved only if none was dirty before, so user edits are never
					// saved by this write.
					documentProvider.connect(fileEditorInput);
					IDocument doc = documentProvider
							.getDocument(fileEditorInput);
					HashSet<String> changedPaths = new HashSet<String>();
					changedPaths.add("plus.adid");
					if (appConfig.getPlus() == null) {
						appConfig.setPlus(new Plus());
					}
					appConfig.getPlus().setAdid(hasOpenAds() ? adid : null);
					boolean isDirty = false;
					List<IEditorPart> editors = new ArrayList<IEditorPart>();
					try {
						for (IEditorReference editor : PlatformUI
								.getWorkbench().getActiveWorkbenchWindow()
								.getActivePage().getEditorReferences()) {
							if (editor.getEditorInput() instanceof FileEditorInput
									&& configFile
											.equals(((FileEditorInput) editor
													.getEditorInput()).getFile())) {
								IEditorPart part = editor.getEditor(false);
								if (part != null) {
									isDirty = isDirty || part.isDirty();
									editors.add(part);
								}
							}
						}
					} catch (Exception e) {
						HBLog.logError(PackUiActivator.getDefault(), e);
					}
					AppConfigEditor.changeManifestJson(changedPaths, appConfig,
							doc);
					// The document text is written to disk, then refreshLocal brings the workspace
					// resource in step with the file.
					FileUtils.writeStringToFile(file, doc.get(), "utf-8");
					configFile.refreshLocal(IResource.DEPTH_ZERO,
							new NullProgressMonitor());
					if (!isDirty) {
						for (IEditorPart editor : editors) {
							editor.doSave(new NullProgressMonitor());
						}
					}
					documentProvider.disconnect(fileEditorInput);
				} catch (Exception e) {
					HBLog.logError(PackUiActivator.getDefault(), e);
				}
			}
		}

		return setting;
	}

	/**
	 * Uses the standard error image and starts hidden. validation and the checks set its text and
	 * show it.
	 */
	private ControlDecoration createDecorator(Text text, String message) {
		ControlDecoration controlDecoration = new ControlDecoration(text,
				SWT.RIGHT | SWT.CENTER);
		controlDecoration.setDescriptionText(message);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		controlDecoration.setImage(fieldDecoration.getImage());
		controlDecoration.setMarginWidth(2);
		controlDecoration.hide();
		return controlDecoration;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	protected Point getInitialSize() {
		Point shellSize = super.getInitialSize();
		return new Point(Math.max(convertHorizontalDLUsToPixels(350),
				shellSize.x), Math.max(convertVerticalDLUsToPixels(150),
				shellSize.y));
	}

	private Link configLink;
	private Link optimizeLink;

	private Text iosAppIDText;
	private Text iosCertPasswordText;
	private Text iosProfileText;
	private Text iosCertFileText;
	private Button iosCheckButton;
	private Button iosIPhoneButton;
	private Button iosIPadButton;

	private Button iosJailbreakCheckButton;
	private Button iosLicenseCheckButton;

	private Button androidCheckButton;
	private Button androidDcloudCertCheckButton;
	private Button androidSelfCertCheckButton;

	private TabFolder certTabFolder;
	private TabItem iosCertTabItem;
	private TabItem androidCertTabItem;
	private Button iosProfileButton;
	private Button iosCertFileButton;
	private Text androidPackagenameText;
	private Text androidCertNameText;
	private Text androidCertPasswordText;
	private Text androidCertFileText;
	private Button androidCertFileButton;

	/**
	 * Starts as ALL. validation passes it to verify, and it is handed to the manifest editor.
	 */
	private VerificationPlatform type = VerificationPlatform.ALL;

	/**
	 * localInfoList holds the last manifest verification result. webInfoList holds errors reported
	 * by the server during packaging. Both are merged when the editor opens.
	 */
	private Map<String, String> localInfoList = new HashMap<String, String>();
	private Map<String, String> webInfoList = new HashMap<String, String>();

	private Group adsGroup = null;
	private Link adsLink = null;
	private Button adsAllCheck = null;
	private Button adsPushCheck = null;
	private Button adsRpCheck = null;
	private Button adsSplashCheck = null;
	private Link adsConfigLink = null;

	private Group exchangeGroup = null;
	private Button exchangeCheck = null;

	private Link confusionLink;

	private boolean manifastFileCorrupt = false;

	/**
	 * One decoration per Text made by createText. Iteration order is unspecified, so loops over it
	 * have no fixed field order.
	 */
	private Map<Text, ControlDecoration> textDecoration = new HashMap<Text, ControlDecoration>();

	/**
	 * Declared abstract so open() can recognise a running packaging job and call showJob on it.
	 */
	protected abstract class MakePackageJob extends Job {

		public MakePackageJob(String name) {
			super(name);
		}

		public abstract void showJob();
	}

	/**
	 * Filled by the server reply. Until then nothing counts as opened and there is no ad id to
	 * save.
	 */
	private boolean isAdAlreadyOpened = false;
	private String adid = null;
	private boolean isExchangeAlreadyOpened = false;
	/**
	 * Volatile because the background thread sets it and the UI thread reads and clears it.
	 */
	private volatile boolean isInitFromServering = false;
	/**
	 * Limits the run-on-device reminder to once per dialog.
	 */
	private boolean isReminded = false;
}
