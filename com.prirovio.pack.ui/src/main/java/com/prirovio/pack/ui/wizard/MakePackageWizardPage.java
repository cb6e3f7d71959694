/*
 * Lets the user pick a workspace project of one nature and tick iOS and/or Android as packaging
 * targets, while showing a summary read from that project's manifest.json. createControl builds
 * the widgets with FormLayout, then addListeners wires the events, then initialize fills the
 * project combo, restores the platforms ticked last time and computes the first error. A project's
 * status problem is stored as combo data under its name, and initDescription parses manifest.json
 * with Gson into an AppConfig, refreshes the summary labels and returns the first problem it
 * finds. updateError and selectPlatformChanged share the hasError flag to decide whether the page
 * is complete. Whenever either of them finds the page complete, the ticked platforms are written
 * to the dialog settings for the next opening.
 */
package com.prirovio.pack.ui.wizard;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.StringUtil;
import com.google.gson.Gson;
import com.prirovio.core.auth.UserAuth;
import com.prirovio.core.utils.ProjectUtils;
import com.prirovio.editor.core.models.AppConfig;
import com.prirovio.editor.core.models.client.Prerendered;
import com.prirovio.editor.core.models.plugin.IGexin;
import com.prirovio.editor.core.models.plugin.Umeng;
import com.prirovio.editor.core.models.store.AppStore;
import com.prirovio.editor.core.models.store.GooglePlay;
import com.prirovio.pack.core.PackPlatform;
import com.prirovio.pack.core.utils.ExploreFile;
import com.prirovio.pack.ui.PackUiActivator;
import com.prirovio.ui.UserLoginDialog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Wizard page for selecting the project and the target platforms to package.
 */
@Deprecated
public class MakePackageWizardPage extends WizardPage {

    /**
     * Prefix for every key this page writes to the wizard's dialog settings; the platform key
     * below is built from it.
     */
    protected static final String DIALOG_SETTING_SECTION_NAME = "MakePackageWizardPage."; //$NON-NLS-1$
    
    /** Dialog settings key for the selected platforms */
    private static final String STORE_EXPANDED_PHONEMODULE = DIALOG_SETTING_SECTION_NAME + "STORE_EXPANDED_PHONEMODULE"; //$NON-NLS-1$
    
    /**
     * Set by updateError when it shows a non-blank message. While it is true,
     * selectPlatformChanged keeps the page incomplete however the platforms are ticked, and only a
     * later updateError with a blank message clears it.
     */
    private boolean hasError = false;
    
    /** Selection used to preselect the project in the combo. */
    protected IStructuredSelection selection = null;
    
    /**
     * Holds one item for each project of the required nature. A project whose status is not OK
     * keeps its status message as widget data under its own name.
     */
    protected Combo projectCombo;
    /**
     * Each platform has two icon labels with identical layout data, so they overlap. The plain one
     * shows while unticked and the bordered one while ticked, and every toggle keeps exactly one
     * of the pair visible.
     */
    private CLabel iosImage;
    private CLabel iosImageChecked;
    private CLabel androidImage;
    private CLabel androidImageChecked;
    
    /**
     * The checkbox selections are what getPackPlatforms and the completeness checks read; the
     * icons only mirror them.
     */
    protected Button iosCheckButton;
    protected Button androidCheckButton;

    /**
     * The appname and version labels start with a caption ending in a fullwidth colon.
     * initDescription keeps that caption through subTitle and appends the value, so the caption
     * text must keep the colon.
     */
    private Label appname;
    private Label version;
    private Label sdk;
    private Label special;
    private Composite specialContext;
    /**
     * initDescription recreates these labels inside specialContext on every refresh, disposing the
     * previous ones first so each platform has at most one label there.
     */
    private Label iosSpecial;
    private Label androidSpecial;

    /**
     * Create the wizard page.
     */
    protected MakePackageWizardPage() {
        super("makePackageWizardPage"); //$NON-NLS-1$
        setTitle(Messages.MakePackageWizardPage_Make_Package);
        // The page stays incomplete until initialize knows the project status and the restored
        // platforms.
        setPageComplete(false);
    }

    /**
     * Create contents of the wizard page.
     */
    @Override
    public void createControl(Composite parent) {
    	// Child widgets inherit the shell's background instead of drawing their own.
    	parent.getShell().setBackgroundMode(SWT.INHERIT_DEFAULT);
        Font font = parent.getFont();
        
        Composite outerContainer = new Composite(parent, SWT.NONE);
        outerContainer.setFont(font);
        setControl(outerContainer);
        outerContainer.setLayout(new FormLayout());
        Link downloadlink = new Link(outerContainer, SWT.NONE);
        FormData fd_downloadlink = new FormData();
        downloadlink.setLayoutData(fd_downloadlink);
        downloadlink.setText(Messages.MakePackageWizardPage_Open_Download);
        
        // Read-only, so only listed projects can be chosen. It stays disabled unless initialize
        // finds at least one project.
        projectCombo = new Combo(outerContainer, SWT.MULTI | SWT.DROP_DOWN | SWT.READ_ONLY);
        // The download link sits 20 px right of the combo; its top is attached further down, once
        // projectLabel exists.
        fd_downloadlink.left = new FormAttachment(projectCombo, 20);
        FormData fd_projectCombo = new FormData();
        // The combo spans from 132 px to 152 px short of the right edge, which leaves room for the
        // link.
        fd_projectCombo.right = new FormAttachment(100, -152);
        projectCombo.setLayoutData(fd_projectCombo);
        projectCombo.setEnabled(false);
        
        Label projectLabel = new Label(outerContainer, SWT.NONE);
        fd_downloadlink.top = new FormAttachment(projectLabel, 0, SWT.TOP);
        // The combo's top sits 4 px above the label's top, and the link is top-aligned with the
        // label.
        fd_projectCombo.top = new FormAttachment(projectLabel, -4, SWT.TOP);
        fd_projectCombo.left = new FormAttachment(0, 132);
        FormData fd_projectLabel = new FormData();
        fd_projectLabel.top = new FormAttachment(0, 6);
        fd_projectLabel.left = new FormAttachment(0, 10);
        projectLabel.setLayoutData(fd_projectLabel);
        projectLabel.setAlignment(SWT.CENTER);
        projectLabel.setText(Messages.MakePackageWizardPage_Select_Project);
        
        Group selectGroup = new Group(outerContainer, SWT.NONE);
        selectGroup.setText(Messages.MakePackageWizardPage_lblNewLabel_text);
        selectGroup.setLayout(new FormLayout());
        FormData fd_group = new FormData();
        fd_group.top = new FormAttachment(projectLabel, 10);
        fd_group.left = new FormAttachment(0, 5);
        fd_group.right = new FormAttachment(100, -5);
        selectGroup.setLayoutData(fd_group);
        
        iosImage = new CLabel(selectGroup, SWT.NONE);
        iosImage.setToolTipText(Messages.MakePackageWizardPage_iosImage_toolTipText);
        FormData fd_iosImage = new FormData();
        // Both iOS icons get the same attachments, so the bordered copy covers the plain one
        // exactly.
        fd_iosImage.top = new FormAttachment(selectGroup, 10);
        fd_iosImage.left = new FormAttachment(0, 110);
        iosImage.setLayoutData(fd_iosImage);
        iosImage.setImage(ResourceManager.getPluginImage("com.prirovio.pack.ui", "icons/ios.png")); //$NON-NLS-1$ //$NON-NLS-2$
  
        iosImageChecked = new CLabel(selectGroup, SWT.BORDER);
        iosImageChecked.setToolTipText(Messages.MakePackageWizardPage_iosImageChecked_toolTipText);
        FormData fd_iosImage_checked = new FormData();
        fd_iosImage_checked.top = new FormAttachment(selectGroup, 10);
        fd_iosImage_checked.left = new FormAttachment(0, 110);
        iosImageChecked.setLayoutData(fd_iosImage_checked);
        iosImageChecked.setImage(ResourceManager.getPluginImage("com.prirovio.pack.ui", "icons/ios.png")); //$NON-NLS-1$ //$NON-NLS-2$
        iosImageChecked.setVisible(false);
        
        androidImage = new CLabel(selectGroup, SWT.NONE);
        androidImage.setToolTipText(Messages.MakePackageWizardPage_androidImage_toolTipText);
        FormData fd_androidImage = new FormData();
        fd_androidImage.top = new FormAttachment(selectGroup, 10);
        fd_androidImage.right = new FormAttachment(100, -110);
        androidImage.setLayoutData(fd_androidImage);
        androidImage.setImage(ResourceManager.getPluginImage("com.prirovio.pack.ui", "icons/android.png")); //$NON-NLS-1$ //$NON-NLS-2$
        
        androidImageChecked = new CLabel(selectGroup, SWT.BORDER);
        androidImageChecked.setToolTipText(Messages.MakePackageWizardPage_androidImageChecked_toolTipText);
        FormData fd_androidImage_checked = new FormData();
        fd_androidImage_checked.top = new FormAttachment(selectGroup, 10);
        fd_androidImage_checked.right = new FormAttachment(100, -110);
        androidImageChecked.setLayoutData(fd_androidImage_checked);
        androidImageChecked.setImage(ResourceManager.getPluginImage("com.prirovio.pack.ui", "icons/android.png")); //$NON-NLS-1$ //$NON-NLS-2$
        androidImageChecked.setVisible(false);
        
        // The checkbox sits under the iOS icon, with its edges inset 10 px from the icon's left
        // and right edges.
        iosCheckButton = new Button(selectGroup, SWT.CHECK);
        iosCheckButton.setAlignment(SWT.CENTER);
        FormData fd_iosCheckButton = new FormData();
        fd_iosCheckButton.top = new FormAttachment(iosImage, 10);
        fd_iosCheckButton.right = new FormAttachment(iosImage, -10, SWT.RIGHT);
        fd_iosCheckButton.left = new FormAttachment(iosImage, 10, SWT.LEFT);
        iosCheckButton.setLayoutData(fd_iosCheckButton);
        iosCheckButton.setText(Messages.MakePackageWizardPage_IOS);
        
        androidCheckButton = new Button(selectGroup, SWT.CHECK);
        androidCheckButton.setAlignment(SWT.CENTER);
        FormData fd_androidCheckButton = new FormData();
        // The Android checkbox is right-aligned with its icon rather than inset like the iOS one.
        fd_androidCheckButton.right = new FormAttachment(androidImage, 0, SWT.RIGHT);
        fd_androidCheckButton.top = new FormAttachment(androidImage, 10);
        androidCheckButton.setLayoutData(fd_androidCheckButton);
        androidCheckButton.setText(Messages.MakePackageWizardPage_ANDROID);

        Group descriptionGroup = new Group(outerContainer, SWT.NONE);
        descriptionGroup.setText(Messages.MakePackageWizardPage_descriptionGroup_text);
        descriptionGroup.setLayout(new FormLayout());
        FormData fd_descriptionGroup = new FormData();
        fd_descriptionGroup.top = new FormAttachment(selectGroup, 10);
        fd_descriptionGroup.left = new FormAttachment(0, 5);
        fd_descriptionGroup.right = new FormAttachment(100, -5);
        // The description group takes all the remaining height down to the bottom of the page.
        fd_descriptionGroup.bottom = new FormAttachment(100);
        descriptionGroup.setLayoutData(fd_descriptionGroup);
        
        // Clicking this link opens the manifest in its editor and closes the wizard; see the
        // listener in addListeners.
        Link description = new Link(descriptionGroup, SWT.NONE);
        description.setText(Messages.MakePackageWizardPage_description_text);
        FormData fd_description= new FormData();
        fd_description.top = new FormAttachment(descriptionGroup, 10);
        fd_description.left = new FormAttachment(0,10);
        description.setLayoutData(fd_description);
        
        appname = new Label(descriptionGroup, SWT.NONE);
        appname.setText(Messages.MakePackageWizardPage_appname_text);
        FormData fd_appname= new FormData();
        fd_appname.top = new FormAttachment(description, 10);
        fd_appname.left = new FormAttachment(0,10);
        fd_appname.right = new FormAttachment(100,-10);
        appname.setLayoutData(fd_appname);
        
        version = new Label(descriptionGroup, SWT.NONE);
        version.setText(Messages.MakePackageWizardPage_version_text);
        FormData fd_version= new FormData();
        fd_version.top = new FormAttachment(appname, 10);
        fd_version.left = new FormAttachment(0,10);
        version.setLayoutData(fd_version);
     
        Label sdkTitle = new Label(descriptionGroup, SWT.NONE);
        sdkTitle.setText(Messages.MakePackageWizardPage_sdk_text);
        FormData fd_sdkTitle = new FormData();
        fd_sdkTitle.top = new FormAttachment(version, 10);
        fd_sdkTitle.left = new FormAttachment(0, 10);
        sdkTitle.setLayoutData(fd_sdkTitle);
       
        // Wrapping, with a right attachment, lets the SDK text break across lines inside the
        // group, and initDescription may also put CR LF between two entries.
        sdk = new Label(descriptionGroup, SWT.WRAP);
        FormData fd_sdk = new FormData();
        fd_sdk.top = new FormAttachment(version, 10);
        fd_sdk.left = new FormAttachment(sdkTitle,0);
        fd_sdk.right = new FormAttachment(100,-10);
        sdk.setLayoutData(fd_sdk);
       
        special = new Label(descriptionGroup, SWT.NONE);
        special.setText(Messages.MakePackageWizardPage_special_text);
        FormData fd_special= new FormData();
        fd_special.top = new FormAttachment(sdk, 10);
        fd_special.left = new FormAttachment(0,10);
        special.setLayoutData(fd_special);
        
        // A vertical FillLayout stacks the iOS note above the Android note. The fixed 450 px width
        // gives the wrapping labels a width to wrap at.
        specialContext = new Composite(descriptionGroup, SWT.NONE);
        specialContext.setLayout(new FillLayout(SWT.VERTICAL));
        FormData fd_specialContext= new FormData();
        fd_specialContext.top = new FormAttachment(sdk, 10);
        fd_specialContext.left = new FormAttachment(special,0);
        fd_specialContext.width = 450;
        specialContext.setLayoutData(fd_specialContext);
        
        // Listeners are attached before initialize, but the checkbox setSelection calls in
        // initialize fire no SWT.Selection events, so restoring saved platforms does not go
        // through the adapters.
        addListeners(downloadlink, iosImage, iosImageChecked, null, null, androidImage, androidImageChecked, description);
        initialize();
        projectCombo.forceFocus();
    }

    private void addListeners(Link downloadlink, CLabel iosImage,CLabel iosImageChecked,
            CLabel wpImage, CLabel wpImageChecked, CLabel androidImage,
            CLabel androidImageChecked, final Link description) {
        // One adapter per platform is shared by both icons and the checkbox, so every way of
        // toggling runs the same swap and re-check.
        MouseUpAdapter iosImageAdapter = new MouseUpAdapter(iosCheckButton, iosImage, iosImageChecked);
        iosImage.addMouseListener(iosImageAdapter);
        iosImageChecked.addMouseListener(iosImageAdapter);
        // The checkbox hands its selection, by mouse or keyboard, to the same adapter so that it
        // also swaps the icons and re-evaluates the page.
        iosCheckButton.addListener(SWT.Selection, e -> iosImageAdapter.mouseUp(new MouseEvent(e)));
        
        
        MouseUpAdapter androidImageAdapter = new MouseUpAdapter(androidCheckButton, androidImage, androidImageChecked);
        androidImage.addMouseListener(androidImageAdapter);
        androidImageChecked.addMouseListener(androidImageAdapter);
        androidCheckButton.addListener(SWT.Selection, e -> androidImageAdapter.mouseUp(new MouseEvent(e)));
        
     
        // The combo text is passed only when the combo has items, otherwise null. A failed status
        // is shown as the error message but does not set hasError or change completeness.
        downloadlink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                super.mouseDown(e);
                String projectName = null;
                if (projectCombo.getItemCount() > 0)
                    projectName = projectCombo.getText();
                IStatus result = ExploreFile.exploreDownload(projectName);
                if (!result.isOK())
                    MakePackageWizardPage.this.setErrorMessage(result.getMessage());
            }
        });
        projectCombo.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // This is the status message that initialize stored under the project name; it is
                // null for projects whose status was OK.
                String error = (String)projectCombo.getData(projectCombo.getText());
                String descriptionError = initDescription();
                // A project status error takes precedence over a manifest error, but
                // initDescription runs first in any case so the labels always show the newly
                // selected project.
                error = StringUtil.isBlank(error) ? descriptionError : error;
                // A blank result clears the error that an earlier project may have left.
                updateError(error);
            }
            public void widgetDefaultSelected(SelectionEvent e) {
               
            }
        });
        description.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                // Opens manifest.json with the app-config editor id and brings it to the front,
                // then closes the wizard dialog. If the container is not a
                // MakePackageWizardDialog, the cast exception lands in the catch and shows the
                // check-config error.
                IFile appConfig = getAppConfigFile();
                if(appConfig!= null && appConfig.exists()){ 
                    try{
                        IWorkbenchWindow workbenchWindow= PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        // With no active window or page the click does nothing and no error is
                        // shown.
                        if (workbenchWindow == null) {
                            return;
                        }
                        IWorkbenchPage workbenchPage= workbenchWindow.getActivePage();
                        if (workbenchPage == null) {
                            return;
                        }
                        IEditorPart edit  = workbenchPage.openEditor(new FileEditorInput(appConfig), "com.prirovio.editor.ui.editors.AppConfigEditor");
                        workbenchPage.bringToTop(edit);
                        ((MakePackageWizardDialog)getWizard().getContainer()).close();
                    
                    }catch(Exception ex){
                        IdeLog.logError(PackUiActivator.getDefault(), ex);
                        updateError(Messages.MakePackageWizardPage_Error_CheckConfig);
                    }
                }else{
                    // The project has no manifest.json, so there is nothing to open.
                    updateError(Messages.MakePackageWizardPage_Error_CheckConfig);
                }
                
            }
        });
    }


    /**
     * Keeps a checkbox and its two icon labels in step. A mouse-up on an icon, or a selection of
     * the checkbox, updates the page state.
     */
    private class MouseUpAdapter extends MouseAdapter {
        private Button checkButton;
        private CLabel checkImage;
        private CLabel checkedImage;

        public MouseUpAdapter(Button checkButton, CLabel checkImage, CLabel checkedImage) {
            this.checkButton = checkButton;
            this.checkImage = checkImage;
            this.checkedImage = checkedImage;
        }
        
        @Override
        public void mouseUp(MouseEvent e) {
            super.mouseUp(e);
            // When the event comes from the checkbox, SWT has already flipped its selection, so
            // only icon clicks flip it here; flipping again would undo the user's click.
            if(!(e.getSource() instanceof Button)){
                checkButton.setSelection(!checkButton.getSelection());
            }
            // The null check lets an adapter work with a checkbox that has no icons.
            if(checkedImage != null && checkImage !=null){
                checkedImage.setVisible(checkButton.getSelection());
                checkImage.setVisible(!checkButton.getSelection());
            }
            // The page completeness is re-evaluated after every toggle, and the platforms are
            // saved when the page becomes complete.
            selectPlatformChanged();
        }
    }
    
    /**
     * Fills the page once createControl has built it. The login dialog is only queued with
     * asyncExec, so the rest of this method runs first and the dialog opens after createControl
     * returns. If the user is still not logged in when the dialog closes, the wizard dialog is
     * closed as well.
     */
    protected void initialize() {
    	
    	if(!UserAuth.isLoginSucess()){
    	    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){

				@Override
				public void run() {
					  UserLoginDialog window = new UserLoginDialog(getShell());
			    	    window.open();
			    	    if (!UserAuth.isLoginSucess()) {
	                        IWizardContainer dialog = getWizard().getContainer();
	                        if(dialog instanceof MakePackageWizardDialog)
	                            ((MakePackageWizardDialog)dialog).close();
	    	          }
					
				}
    	    	   
    	    });
    		
    	}

    	// Every project of this nature is listed, whether or not its status is OK.
    	List<IProject> projects = ProjectUtils.getProjectsByNature("com.prirovio.projects.ui.MKeyNature", false); //$NON-NLS-1$
        
        String error = null;
        
        for (IProject project : projects) {
            IStatus status = ProjectUtils.getMKeyProjectStatus(project);
            projectCombo.add(project.getName());
            // Only failed statuses store a message, so a lookup of getData under an OK project's
            // name returns null.
            if (!status.isOK()) {
                projectCombo.setData(project.getName(), status.getMessage());
            }
        }

        // With no projects the combo stays disabled and empty, and this message becomes the page
        // error.
        if (projectCombo.getItemCount() == 0) {
            error = Messages.MakePackageWizardPage_NO_MkeyProject;            
        }else{ 
            projectCombo.setEnabled(true);
            // The first project is selected by default. The selection then overrides it only if it
            // resolves to a project whose status is OK; a read-only combo's setText selects the
            // item with matching text.
            projectCombo.select(0);
            if (selection != null) {
                Object element = selection.getFirstElement();
                IProject project = null;
                if (element instanceof IProject) {
                    project = (IProject) element;
                } else if (element instanceof IResource) {
                    project = ((IResource) element).getProject();
                }
                if (project != null && ProjectUtils.getMKeyProjectStatus(project).isOK()) {
                    projectCombo.setText(project.getName());
                }
            }
            // Picks up the stored status message of whichever project ended up selected.
            error = (String)projectCombo.getData(projectCombo.getText());
        }
        // The array is null if nothing was saved yet. Unknown strings are skipped, and each
        // recognised one ticks its checkbox and swaps its icons directly.
        String[] phoneModules = getDialogSettings().getArray(STORE_EXPANDED_PHONEMODULE);
        boolean hasSelectPhoneModules = false;
        if (phoneModules != null) {
            for(String pm : phoneModules){
                if (PackPlatform.IOS_PB.toString().equals(pm)) {
                    iosCheckButton.setSelection(true);
                    iosImageChecked.setVisible(true);
                    iosImage.setVisible(false);
                    hasSelectPhoneModules = true;
                } else if (PackPlatform.ANDROID_PB.toString().equals(pm)) {
                    androidCheckButton.setSelection(true);
                    androidImageChecked.setVisible(true);
                    androidImage.setVisible(false);
                    hasSelectPhoneModules = true;
                }
            }
        } 
        // Completeness here reflects only the restored platforms; updateError below recomputes it
        // together with the error.
        setPageComplete(hasSelectPhoneModules);
        String descriptionError = initDescription();
        // Same precedence as on selection: a project status error hides any manifest error.
        error = StringUtil.isBlank(error) ? descriptionError : error;
        updateError(error);
    }
    
    /**
     * Refreshes the summary for the project in the combo and returns the first error message, or
     * null. With a blank project name it returns null and leaves the labels as they were. Only a
     * missing name or version, an unreadable manifest or an exception yields an error; missing SDK
     * keys and store credentials only change the label text. Any exception while reading the model
     * is logged and reported as the check-config error.
     */
    private String initDescription() {
        String projectName = projectCombo.getText();
        String error = null;
        if(StringUtil.isNotBlank(projectName)){
            AppConfig appConfig = getAppConfig();
            if(appConfig != null){
               try{
                String title = subTitle(appname.getText());
                if(StringUtil.isNotBlank(appConfig.getBase().getName())){
                    appname.setText(title + appConfig.getBase().getName());
                }else{
                    error = Messages.MakePackageWizardPage_Error_NoConfigName;
                    appname.setText(title + error);
                }
                
                title = subTitle(version.getText());
                if(StringUtil.isNotBlank(appConfig.getBase().getVersion())){
                    version.setText(title + appConfig.getBase().getVersion());
                }else{
                    // A name error found earlier is kept, so it wins over the version error, but
                    // the version label still shows its own message.
                    error = (error == null) ? Messages.MakePackageWizardPage_Error_NoVersion : error;
                    version.setText(title + Messages.MakePackageWizardPage_Error_NoVersion);
                }
                // Each configured SDK adds its caption, then the lack marker if a required key is
                // blank, then a fullwidth semicolon. With both SDKs present and the Umeng channel
                // blank, the text is the Umeng caption, the lack marker and a semicolon, then CR
                // LF, then the GeTui caption and a semicolon.
                StringBuilder sdkText = new StringBuilder();
                Umeng umeng= appConfig.getPlugin().getUmeng();
                if(umeng!=null){
                    sdkText.append(Messages.MakePackageWizardPage_Umen);
                    if(StringUtil.isBlank(umeng.getUmengAppkey()) || StringUtil.isBlank(umeng.getUmengChannel()))
                        sdkText.append(Messages.MakePackageWizardPage_Info_Lack);
                    sdkText.append("；");
                }
                IGexin iGexin= appConfig.getPlugin().getIgexin();
                if(iGexin != null){
                    if(sdkText.length() > 0 )
                        sdkText.append("\r\n");
                    sdkText.append(Messages.MakePackageWizardPage_GeTui);
                    if(StringUtil.isBlank(iGexin.getAppid()) || 
                            StringUtil.isBlank(iGexin.getAppkey()) || 
                            StringUtil.isBlank(iGexin.getAppsecret()))
                        sdkText.append(Messages.MakePackageWizardPage_Info_Lack);
                    sdkText.append("；");
                }
                sdk.setText(sdkText.toString());
                
               
                // The iOS note label is disposed and recreated on every call instead of being
                // reused.
                if(iosSpecial !=null)
                    iosSpecial.dispose();
                iosSpecial= new Label(specialContext, SWT.WRAP);
                StringBuilder iosText = new StringBuilder();
                
                Prerendered prerendered = appConfig.getClient().getPrerendered();
                // The prerendered note is added when either the iPad or the iPhone value is
                // "true", compared without regard to case.
                if(prerendered != null &&
                        ((prerendered.getiPad() != null && "true".equalsIgnoreCase(prerendered.getiPad().getValue()))
                         || (prerendered.getiPhone() != null && "true".equalsIgnoreCase(prerendered.getiPhone().getValue())))){
                    iosText.append(Messages.MakePackageWizardPage_IOS_Prerendered);
                }
                AppStore appstore = appConfig.getStore().getAppstore();
                // A missing App Store section, Apple ID, CSR, provisioning profile, p12 or p12
                // password adds the note. The "IOS " prefix is added only when no prerendered note
                // came before it.
                if(appstore == null || StringUtil.isBlank(appstore.getAppleid()) || 
                        appstore.getCsr() == null || StringUtil.isBlank(appstore.getCsr().getMobileprovision()) ||
                        StringUtil.isBlank(appstore.getCsr().getP12()) ||
                        StringUtil.isBlank(appstore.getCsr().getP12pass())){
                    if(iosText.length() == 0 )
                        iosText.append("IOS ");
                    iosText.append(Messages.MakePackageWizardPage_prerendered);
                }
                iosSpecial.setText(iosText.toString());
                  
                if(androidSpecial !=null)
                    androidSpecial.dispose();
                androidSpecial= new Label(specialContext,  SWT.WRAP);
                StringBuilder androidText = new StringBuilder();
                GooglePlay googlePlay = appConfig.getStore().getGooglePlay();
                // The Android note stays empty unless the Google Play section or one of its alias,
                // keystore or keystore-password values is missing.
                if(googlePlay == null || googlePlay.getCsr() == null ||
                        StringUtil.isBlank(googlePlay.getCsr().getAliasname()) ||
                        StringUtil.isBlank(googlePlay.getCsr().getKeystore()) ||
                        StringUtil.isBlank(googlePlay.getCsr().getKeystorepass())){
                    androidText.append(Messages.MakePackageWizardPage_GooglePlay_Lack);
                }

                androidSpecial.setText(androidText.toString());
                // Both note labels were replaced, so specialContext must lay out its children
                // again to show them.
                specialContext.layout();
               }catch(Exception e){
                 IdeLog.logError(PackUiActivator.getDefault(), e);
                 error = Messages.MakePackageWizardPage_Error_CheckConfig;
               }
            }else
                error = Messages.MakePackageWizardPage_Error_CheckConfig;
        }
        return error;
    }
    
    /**
     * Keeps the caption up to and including the first fullwidth colon. For "Name：Foo", indexOf
     * gives 4, so the substring is "Name：". With no colon, indexOf gives -1 and the result is
     * empty.
     */
    private String subTitle(String info) {
        return info.substring(0,info.indexOf("：")+1);
    }

    /**
     * Parses the manifest into an AppConfig with the file's own charset. getContents(true) reads
     * the file even if the workspace is out of sync with the disk. Any read or parse failure is
     * logged and gives null.
     */
    private AppConfig getAppConfig(){
        String projectName = projectCombo.getText();
        if(StringUtil.isNotBlank(projectName)){
            IFile file = getAppConfigFile();
            if (file != null && file.exists()) {
                // The try-with-resources closes the stream even when Gson throws.
                try (InputStream in = file.getContents(true)) {
                    return new Gson().fromJson(new InputStreamReader(in, file.getCharset()), AppConfig.class);
                } catch (Exception e) {
                    IdeLog.logError(PackUiActivator.getDefault(), e);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns a handle to manifest.json in the named project, or null for a blank name. The file
     * may not exist, so callers check exists() themselves.
     */
    private IFile getAppConfigFile(){
        String projectName = projectCombo.getText();
        if(StringUtil.isNotBlank(projectName)){
            try{
                IProject project =  ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                return project.getFile("manifest.json");
            }catch(Exception e){
                IdeLog.logError(PackUiActivator.getDefault(), e);
            }
        }
        return null;
    }
    
    /**
     * The page completes only if no error is pending, at least one project is listed and a
     * platform is ticked. In that case the error message is cleared and the choice saved;
     * otherwise the page is marked incomplete and the error message is left as it is.
     */
    private void selectPlatformChanged() {
        /*
         * 此方法由平台方组选择时触发
         */
        
        if(!hasError && projectCombo.getItemCount() > 0 && (iosCheckButton.getSelection() || androidCheckButton.getSelection())){
            setErrorMessage(null);
            setPageComplete(true);
            saveWidgetValues();
        }else{
            setPageComplete(false);
        }
        
    }
    private void updateError(String message) {
        if(StringUtil.isNotBlank(message)){
            // A non-blank message gets the cannot-package prefix and raises hasError, which blocks
            // selectPlatformChanged until a later call clears it.
            message = Messages.MakePackageWizardPage_Cant_Make_Package + message;
            hasError = true;
        }else
            hasError = false;
        setErrorMessage(message);
        // The page is complete when no message was set and at least one platform is ticked.
        setPageComplete(message == null && (iosCheckButton.getSelection() || androidCheckButton.getSelection()));
        // The ticked platforms are saved whenever this check leaves the page complete.
        if(isPageComplete())
            saveWidgetValues();
    }

    /**
     * Writes the values into this wizard's dialog settings under the given key, replacing what was
     * there.
     */
    protected void storeExpandedCategories(String setting, String[] values){
        getDialogSettings().put(setting, values);
    }

    public void saveWidgetValues() {
        storeExpandedCategories(STORE_EXPANDED_PHONEMODULE, getPackPlatforms());  
    }

    
    /**
     * iOS comes first, then Android; the array is empty when neither is ticked.
     */
    public String[] getPackPlatforms() {
        List<String> phoneModules = new ArrayList<String>();
        if (iosCheckButton.getSelection()) {
            phoneModules.add(PackPlatform.IOS_PB.toString());
        }
        if (androidCheckButton.getSelection()) {
            phoneModules.add(PackPlatform.ANDROID_PB.toString());
        }
      
        return phoneModules.toArray(new String[0]);
    }

    /**
     * The text of the read-only combo, which is empty when no project is listed.
     */
    public String getProjectName(){
        return projectCombo.getText();
    }
    
}
