package com.prirovio.pack.ui.wizard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;

import com.aptana.core.logging.IdeLog;
import com.aptana.ui.util.UIUtils;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification.VerificationPlatform;
import com.prirovio.core.project.HMobileProject;
import com.prirovio.pack.ui.PackUiActivator;

/**
 * A dialog on an app project with a title area above its content: a title, and a message or an
 * error message in which an {@code <a>} link opens the project's manifest.json. It keeps its
 * choices in a section of the plug-in's dialog settings.
 */
public abstract class AbstractAppDialog extends TrayDialog {

	private static final String APP_CONFIG_EDITOR_ID = "com.prirovio.editor.ui.editors.AppConfigEditor"; //$NON-NLS-1$
	/**
	 * css and js are in both sets: they are checked as resources and also searched as sources.
	 */
	private static final Set<String> STATIC_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "bmp", "svg", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"webp", "css", "js", "mp3", "mp4", "wav", "ttf", "woff"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	private static final Set<String> SOURCE_EXTENSIONS = Set.of("html", "htm", "css", "js", "json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	protected ManifastConfiguration appConfig;
	protected IProject project;
	protected HMobileProject hmobileProject;
	protected Button needConfusionButton;
	protected Label titleLabel;

	private Label messageImageLabel;
	private Link messageLink;
	private String message;
	private String errorMessage;
	/**
	 * Empty until checkIdleResources runs, so the warning dialog shows nothing before that.
	 */
	private List<IResource> idleResources = new ArrayList<IResource>();

	protected AbstractAppDialog(Shell parentShell) {
		super(parentShell);
		setHelpAvailable(true);
	}

	/** The name of this dialog's section in the plug-in's dialog settings. */
	protected abstract String getDialogSettingsName();

	/** The message the title area shows while there is no error. */
	protected abstract String getInfoMessage();

	/**
	 * The base dialog area with margins and spacing zeroed, so content meets the title area's
	 * separator directly.
	 */
	protected Control superCreateDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		return composite;
	}

	/** The title area, a separator, then the dialog area and the button bar. */
	protected Control superCreateContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		initializeDialogUnits(composite);

		Composite titleArea = new Composite(composite, SWT.NONE);
		titleArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout titleLayout = new GridLayout(2, false);
		titleLayout.marginWidth = 15;
		titleLayout.marginHeight = 10;
		titleArea.setLayout(titleLayout);
		titleArea.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// Forces the list background onto the title, image and message widgets.
		titleArea.setBackgroundMode(SWT.INHERIT_FORCE);
		titleLabel = new Label(titleArea, SWT.NONE);
		titleLabel.setFont(JFaceResources.getBannerFont());
		// The title spans both columns; the image and the message sit below it.
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		messageImageLabel = new Label(titleArea, SWT.NONE);
		messageImageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		messageLink = new Link(titleArea, SWT.WRAP);
		GridData messageData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		// The wrapping link needs a width hint to wrap at. The two-line height keeps the layout
		// steady when the text changes.
		messageData.widthHint = convertWidthInCharsToPixels(70);
		messageData.heightHint = convertHeightInCharsToPixels(2);
		messageLink.setLayoutData(messageData);
		// Every link in the message opens the manifest editor, whatever its target.
		messageLink.addSelectionListener(new OpenEditorSelectionListener());
		new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The title widgets exist before the dialog area is built, so createDialogArea may already
		// call setTitle and setMessage.
		super.createContents(composite);
		return composite;
	}

	public void setTitle(String title) {
		titleLabel.setText(title == null ? "" : title); //$NON-NLS-1$
	}

	public void setMessage(String newMessage) {
		message = newMessage;
		updateMessage();
	}

	/** Shows the error instead of the message and disables OK; null shows the message again and enables it. */
	public void setErrorMessage(String newErrorMessage) {
		errorMessage = newErrorMessage;
		updateMessage();
		// Before the button bar exists there is no OK button, and enabling is skipped.
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(errorMessage == null);
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	private void updateMessage() {
		// Before the contents exist or after disposal, only the fields change.
		if (messageLink == null || messageLink.isDisposed()) {
			return;
		}
		messageImageLabel.setImage(errorMessage == null ? null : JFaceResources.getImage(DLG_IMG_MESSAGE_ERROR));
		// An error takes precedence over the message; with neither, the text is empty.
		messageLink.setText(errorMessage != null ? errorMessage : message == null ? "" : message); //$NON-NLS-1$
		// Lays out again so the image label's change of size takes effect.
		messageLink.getParent().layout(true);
	}

	/**
	 * Lays the content out again before sizing the shell, so content rebuilt after opening shows
	 * even when the shell keeps its size.
	 */
	@Override
	protected void initializeBounds() {
		getShell().layout(true, true);
		super.initializeBounds();
	}

	/** The dialog's section of the plug-in's dialog settings, created on first use. */
	protected IDialogSettings init() {
		return getDialogBoundsSettings();
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = PackUiActivator.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(getDialogSettingsName());
		// The section is named per subclass, so each dialog keeps its own settings.
		return section != null ? section : settings.addNewSection(getDialogSettingsName());
	}

	/** Stores the shell's bounds where the dialog looks for them when it opens next time. */
	protected void saveDialogBounds(Shell shell) {
		IDialogSettings settings = getDialogBoundsSettings();
		int x = shell.getLocation().x;
		int y = shell.getLocation().y;
		// The position is stored relative to the parent shell, matching JFace's Dialog. JFace
		// reads the same keys when it sizes and places the dialog.
		if (getParentShell() != null) {
			x -= getParentShell().getLocation().x;
			y -= getParentShell().getLocation().y;
		}
		settings.put("DIALOG_X_ORIGIN", x); //$NON-NLS-1$
		settings.put("DIALOG_Y_ORIGIN", y); //$NON-NLS-1$
		settings.put("DIALOG_WIDTH", shell.getSize().x); //$NON-NLS-1$
		settings.put("DIALOG_HEIGHT", shell.getSize().y); //$NON-NLS-1$
		// JFace ignores the stored bounds when the dialog font has changed since they were saved.
		settings.put("DIALOG_FONT_NAME", JFaceResources.getDialogFont().getFontData()[0].toString()); //$NON-NLS-1$
	}

	/** Closes the dialog and opens manifest.json in its editor. */
	protected void openManifastEditor(SelectionEvent e, String pageId) {
		// Closes before opening the editor, so the modal dialog does not block it.
		close();
		// With no errors or infos, this only clears the file's current problem markers.
		editWithErrorInfo(project, null, null, pageId, VerificationPlatform.ALL);
	}

	/**
	 * Opens the project's manifest.json in the manifest editor, with the errors and infos (path or
	 * permission to message) as its error and warning markers in place of those shown before. The
	 * plain editor has one page, so the page id selects nothing.
	 */
	protected void editWithErrorInfo(IProject project, Map<String, String> errors, Map<String, String> infos,
			String pageId, VerificationPlatform platform) {
		IFile file = project.getFile(HMobileProject.MANIFEST_FILE);
		try {
			// Markers are set only on an existing file; the editor opens either way.
			if (file.exists()) {
				// Only markers of exactly the problem type are removed (not subtypes), and only on
				// this file.
				file.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
				// Reads the saved file from disk, so unsaved edits in an open editor do not affect
				// the marker lines.
				String text = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
				addMarkers(file, text, errors, IMarker.SEVERITY_ERROR);
				addMarkers(file, text, infos, IMarker.SEVERITY_WARNING);
			}
			IDE.openEditor(UIUtils.getActiveWorkbenchWindow().getActivePage(), file, APP_CONFIG_EDITOR_ID);
		} catch (CoreException | IOException e) {
			IdeLog.logError(PackUiActivator.getDefault(), e);
		}
	}

	/** One marker per entry, on the line of the entry's last path segment when the file has it. */
	private static void addMarkers(IFile file, String text, Map<String, String> entries, int severity)
			throws CoreException {
		if (entries == null) {
			return;
		}
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			String key = entry.getKey();
			// Searches for the quoted last segment, for example "plus.distribute.apple.p12" looks
			// for "p12" in quotes. A key without a dot is searched whole. The first occurrence in
			// the file is used.
			int index = text.indexOf('"' + key.substring(key.lastIndexOf('.') + 1) + '"');
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.SEVERITY, severity);
			// The message, a full-width colon, then the full path.
			marker.setAttribute(IMarker.MESSAGE, entry.getValue() + "：" + key); //$NON-NLS-1$
			marker.setAttribute(IMarker.LINE_NUMBER, index < 0 ? 1 : text.substring(0, index).split("\n", -1).length); //$NON-NLS-1$
		}
	}

	/**
	 * Wires the js confusion box and its link: the box's choice is kept per project and enables the
	 * link, which opens the manifest editor on the page.
	 */
	protected void addConfusionButtonListenter(final Button button, final Link link, final String pageId,
			final HMobileProject mobileProject) {
		if (button == null || link == null) {
			return;
		}
		// A persistent project property, so the choice survives restarts.
		final QualifiedName key = new QualifiedName(PackUiActivator.PLUGIN_ID, "confusion"); //$NON-NLS-1$
		try {
			// parseBoolean(null) is false, so the box starts unchecked until a choice is stored.
			button.setSelection(Boolean.parseBoolean(mobileProject.getProject().getPersistentProperty(key)));
		} catch (CoreException e) {
			IdeLog.logError(PackUiActivator.getDefault(), e);
		}
		// The link is enabled only while the box is checked.
		link.setEnabled(button.getSelection());
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				link.setEnabled(button.getSelection());
				try {
					mobileProject.getProject().setPersistentProperty(key, String.valueOf(button.getSelection()));
				} catch (CoreException ex) {
					IdeLog.logError(PackUiActivator.getDefault(), ex);
				}
			}
		});
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openManifastEditor(e, pageId);
			}
		});
	}

	/**
	 * Finds the project's static resources (images, styles, scripts, media, fonts) whose name no
	 * page, style, script or JSON file of the project mentions; unpackage/ and hidden folders are
	 * left out.
	 */
	protected void checkIdleResources() {
		final List<IResource> resources = new ArrayList<IResource>();
		final StringBuilder sources = new StringBuilder();
		try {
			project.accept(resource -> {
				String name = resource.getName();
				if (resource.getType() == IResource.FOLDER) {
					// Returning false skips hidden folders and the top-level unpackage folder
					// only; a nested unpackage folder is visited.
					return !name.startsWith(".") && !resource.getProjectRelativePath().toString().equals("unpackage"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Lowercased, so "Logo.PNG" counts as an image.
				String extension = resource.getFileExtension() == null ? "" : resource.getFileExtension().toLowerCase(Locale.ROOT); //$NON-NLS-1$
				if (resource.getType() == IResource.FILE && STATIC_EXTENSIONS.contains(extension)) {
					resources.add(resource);
				}
				if (resource.getType() == IResource.FILE && SOURCE_EXTENSIONS.contains(extension)) {
					try {
						// Read as UTF-8 from disk. An unreadable file is logged and skipped, so
						// names only it mentions count as idle.
						sources.append(new String(Files.readAllBytes(resource.getLocation().toFile().toPath()),
								StandardCharsets.UTF_8)).append('\n');
					} catch (IOException e) {
						IdeLog.logError(PackUiActivator.getDefault(), e);
					}
				}
				return true;
			});
		} catch (CoreException e) {
			// A failed walk keeps what it had gathered so far.
			IdeLog.logError(PackUiActivator.getDefault(), e);
		}
		String text = sources.toString();
		// Replaced on each run, so only the latest check counts.
		idleResources = new ArrayList<IResource>();
		for (IResource resource : resources) {
			// Matches the bare file name anywhere in the source text. For example, "a.png" counts
			// as used when any source contains "data.png". Files with the same name in different
			// folders count alike.
			if (!text.contains(resource.getName())) {
				idleResources.add(resource);
			}
		}
	}

	/**
	 * Lists the idle resources that {@link #checkIdleResources()} found, with the button to go on
	 * and Cancel. True means stop: the user cancelled.
	 */
	protected boolean openIdleWarningDialog(String continueLabel) {
		// Goes on when nothing is idle or when the check has not run.
		if (idleResources.isEmpty()) {
			return false;
		}
		StringBuilder list = new StringBuilder("检测到项目中存在未被引用的静态资源，建议删除后再打包以减小安装包体积：\n"); //$NON-NLS-1$
		for (IResource resource : idleResources) {
			list.append('\n').append(resource.getProjectRelativePath());
		}
		return new MessageDialog(getShell(), "提醒", null, list.toString(), MessageDialog.WARNING, //$NON-NLS-1$
				new String[] { continueLabel, IDialogConstants.CANCEL_LABEL }, 0).open() != 0;
	}

	/** Opens manifest.json in the manifest editor. */
	protected class OpenEditorSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			openManifastEditor(e, null);
		}
	}

	/** Fills the text with the path chosen in a file dialog filtered by the extensions, e.g. "*.p12". */
	protected class FileListener extends SelectionAdapter {
		private final Text text;
		private final String extensions;

		public FileListener(Text text, String extensions) {
			this.text = text;
			this.extensions = extensions;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			// "*.*" comes second so that any file can still be chosen.
			dialog.setFilterExtensions(new String[] { extensions, "*.*" }); //$NON-NLS-1$
			String path = dialog.open();
			// Null when the dialog is cancelled; the text is then left unchanged.
			if (path != null) {
				text.setText(path);
			}
		}
	}
}
