/*
 * Lists the packaging jobs of a chosen project in a table and lets the user suspend, resume or
 * cancel the jobs that are queued or suspended. createControl builds the project combo, a link
 * that opens the download location, a refresh button and the table, and initialize fills the combo
 * with project names, storing each project's appid under its name. Selecting in the combo,
 * pressing refresh, and the deferred start in initTable all go through flushStatusWithProgress.
 * That method fetches statuses on a worker thread through the dialog's run and then rebuilds the
 * rows on the UI thread in createTableItem. Each row keeps its appid, ticket and suspend flags as
 * item data, which createButton and sendActive read back to send an action and then rebuild the
 * table through flushStatus. The page casts its wizard to MakePackageWizard, and runs progress
 * work only when the container is a MakePackageWizardDialog; with any other container, refreshes
 * and row actions do nothing.
 */
package com.prirovio.pack.ui.wizard;

import com.aptana.core.logging.IdeLog;
import com.aptana.core.util.StringUtil;
import com.aptana.ui.util.UIUtils;
import com.prirovio.core.auth.UserAuth;
import com.prirovio.core.project.MKeyProject;
import com.prirovio.core.utils.ProjectUtils;
import com.prirovio.pack.core.download.DownloadDataManager;
import com.prirovio.pack.core.download.DownloadStatus;
import com.prirovio.pack.core.utils.ExploreFile;
import com.prirovio.pack.core.viewpack.PackageStatus;
import com.prirovio.pack.core.viewpack.ViewPackStatusManager;
import com.prirovio.pack.ui.PackUiActivator;
import com.prirovio.ui.UserLoginDialog;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class ViewPackStatusWizardPage extends WizardPage
{

	/**
	 * Holds project names; setData maps each name to that project's appid, which getAppid reads
	 * back.
	 */
	protected Combo projectCombo;
	/**
	 * Replaced by createTable; columns 0 to 4 hold version, package name, time, status and the
	 * row's action buttons.
	 */
	protected Table viewPackTable;

	/**
	 * Starts incomplete, and nothing in this class marks it complete.
	 */
	protected ViewPackStatusWizardPage()
	{
		super("ViewPackStatusWizardPage"); //$NON-NLS-1$
		setTitle(Messages.ViewPackStatusWizardPage_Show_Status);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent)
	{
		// Lets child controls with no background of their own take the shell's background.
		parent.getShell().setBackgroundMode(SWT.INHERIT_DEFAULT);

		Font font = parent.getFont();

		Composite outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setFont(font);
		setControl(outerContainer);

		FormLayout layout = new FormLayout();
		outerContainer.setLayout(layout);

		Link downloadlink = new Link(outerContainer, SWT.NONE);
		FormData fd_downloadlink = new FormData();
		downloadlink.setLayoutData(fd_downloadlink);
		downloadlink.setText(Messages.MakePackageWizardPage_Open_Download);

		projectCombo = new Combo(outerContainer, SWT.READ_ONLY);
		// The combo's right edge stops 152 pixels short of the container's right edge, and the
		// link sits 20 pixels past it in that strip.
		fd_downloadlink.left = new FormAttachment(projectCombo, 20);
		FormData fd_projectCombo = new FormData();
		fd_projectCombo.right = new FormAttachment(100, -152);
		projectCombo.setLayoutData(fd_projectCombo);
		projectCombo.setFocus();

		Label projectLabel = new Label(outerContainer, SWT.NONE);

		fd_downloadlink.top = new FormAttachment(0, 6);
		fd_projectCombo.top = new FormAttachment(projectLabel, -4, SWT.TOP);
		fd_projectCombo.left = new FormAttachment(0, 132);

		FormData fd_projectLabel = new FormData();
		fd_projectLabel.top = new FormAttachment(0, 6);
		fd_projectLabel.left = new FormAttachment(0, 26);
		projectLabel.setLayoutData(fd_projectLabel);
		projectLabel.setAlignment(SWT.CENTER);
		projectLabel.setText(Messages.MakePackageWizardPage_Select_Project);

		Composite tableContainer = new Composite(outerContainer, SWT.NONE);
		FormData fd_tableContainer = new FormData();
		// Leaves 35 pixels free at the bottom for the refresh button, which is attached to the
		// bottom edge.
		fd_tableContainer.bottom = new FormAttachment(100, -35);
		fd_tableContainer.top = new FormAttachment(projectLabel, 10);
		fd_tableContainer.left = new FormAttachment(0, 0);
		fd_tableContainer.right = new FormAttachment(100, 0);
		tableContainer.setLayoutData(fd_tableContainer);
		tableContainer.setLayout(new FillLayout(SWT.VERTICAL));

		Button flushButton = new Button(outerContainer, SWT.READ_ONLY);
		flushButton.setText(Messages.ViewPackStatusWizardPage_Button_Reflush);
		FormData fd_button = new FormData();
		fd_button.width = 70;
		// Lines the button's right edge up with the link's right edge.
		fd_button.right = new FormAttachment(downloadlink, 0, SWT.RIGHT);
		fd_button.bottom = new FormAttachment(100, 0);
		flushButton.setLayoutData(fd_button);

		// When the make-package page is also shown, label and combo are hidden but the combo still
		// holds the selection that getAppid reads.
		if (((MakePackageWizard) getWizard()).isNeedMakePackageWizardPage())
		{
			projectLabel.setVisible(false);
			projectCombo.setVisible(false);
		}

		// initialize must fill the combo and createTable must build viewPackTable before a refresh
		// runs, because the refresh reads the combo and writes rows into the table.
		addListeners(downloadlink, flushButton);
		initialize();
		viewPackTable = createTable(tableContainer, projectCombo);
		initTable();
	}

	private void addListeners(Link downloadlink, Button flushButton)
	{
		// Passes the selected project's name, or null when the combo is empty; a failing status is
		// shown as the page's error message.
		downloadlink.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				super.mouseDown(e);
				String projectName = null;
				if (projectCombo.getItemCount() > 0)
				{
					projectName = projectCombo.getText();
				}
				IStatus result = ExploreFile.exploreDownload(projectName);
				if (!result.isOK())
				{
					setErrorMessage(result.getMessage());
				}
			}
		});

		// Both a plain selection and a default selection (Enter) refetch the statuses for the
		// newly chosen project.
		projectCombo.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				flushStatusWithProgress();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				flushStatusWithProgress();
			}
		});

		// Listens for mouseDown rather than selection, so a refresh starts when the button is
		// pressed and not when it is released.
		flushButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				flushStatusWithProgress();
			}
		});
	}

	protected void initialize()
	{
		List<MKeyProject> projects = ProjectUtils.getMKeyProjects(false);
		for (MKeyProject project : projects)
		{
			projectCombo.add(project.getProject().getName());
			projectCombo.setData(project.getProject().getName(), project.getAppid());
		}

		// With no projects the combo is disabled; getAppid then returns an empty string, so any
		// refresh leaves the table empty.
		if (projects.isEmpty())
		{
			projectCombo.setEnabled(false);
			setErrorMessage(Messages.ViewPackStatusWizardPage_No_MkeyProject);
		}
		else
		{
			// The first project is the default; on a read-only combo, setText selects a matching
			// item and changes nothing when the name is not listed.
			projectCombo.select(0);

			IProject project = ProjectUtils.getCurrentProject();
			try
			{
				// 当前选择的project是pandora工程，则projectCombo选中该工程进行刷新
				if ((project != null)
						&& project.hasNature("com.prirovio.projects.ui.MKeyNature")) //$NON-NLS-1$
				{
					projectCombo.setText(project.getName());
				}
			}
			catch (CoreException e)
			{
				// hasNature throws when the project does not exist or is not open; the error is
				// logged and the first project stays selected.
				IdeLog.logError(PackUiActivator.getDefault(), e);
			}
		}
	}

	// 单独打开时先确认已登录，再查询打包状态
	private void initTable()
	{
		// Only when the page is opened on its own, as open() does; alongside the make-package page
		// no automatic refresh starts here.
		if (!((MakePackageWizard) getWizard()).isNeedMakePackageWizardPage())
		{
			if (!UserAuth.isLoginSucess())
			{
				// Deferred with asyncExec so the login dialog opens only after createControl has
				// returned and the page exists.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						UserLoginDialog window = new UserLoginDialog(getShell());
						window.open();
						// If the user closes the login dialog without logging in, the whole wizard
						// dialog is closed.
						if (!UserAuth.isLoginSucess())
						{
							IWizardContainer dialog = getWizard()
									.getContainer();
							if (dialog instanceof MakePackageWizardDialog)
							{
								((MakePackageWizardDialog) dialog).close();
							}
						}
						else
						{
							flushStatusWithProgress();
						}
					}
				});
			}
			else
			{
				// Also deferred, so the first refresh starts only after the page's controls are
				// built.
				Display.getCurrent().asyncExec(new Runnable()
				{
					public void run()
					{
						flushStatusWithProgress();
					}
				});
			}
		}
	}

	/**
	 * 刷新状态表
	 */
	public void flushStatus()
	{
		// With null, createTableItem fetches the statuses itself on the calling thread; the row
		// buttons use this after an action.
		createTableItem(null);
	}

	/**
	 * 刷新状态表
	 */
	public void flushStatusWithProgress()
	{
		// Read on the UI thread before the worker starts, because the worker thread must not touch
		// the combo.
		final String appid = getAppid();
		IWizardContainer dialog = getWizard().getContainer();
		if (dialog instanceof MakePackageWizardDialog)
		{
			// Runs the fetch forked on a separate thread and lets the user cancel it.
			try
			{
				((MakePackageWizardDialog) dialog).run(true, true,
						new IRunnableWithProgress()
						{
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException
							{
								monitor.beginTask("", 2); //$NON-NLS-1$
								try
								{
									monitor.worked(1);
									final Set<PackageStatus> list = ViewPackStatusManager
											.generateAppPackageStatus(appid);
									// syncExec hands the rows to the UI thread, which owns the
									// table, and blocks the worker until they are built.
									viewPackTable.getDisplay().syncExec(
											new RunAction()
											{
												public void run()
												{
													try
													{
														// An empty set is passed on, and createTableItem
														// then queries once more before leaving the table
														// empty.
														if (list == null)// 请求接口失败
														{
															setErrorMessage(Messages.ViewPackStatusWizardPage_Request_Faild);
														}
														else
														{
															createTableItem(list);
														}
													}
													catch (Exception e)
													{
														IdeLog.logError(
																PackUiActivator
																		.getDefault(),
																e);
													}
												}
											});
								}
								finally
								{
									// In finally, so the progress completes even when the fetch
									// throws; the 100 ms sleep keeps the finished bar visible
									// briefly.
									monitor.worked(2);
									Thread.sleep(100);
									monitor.done();
								}
							}
						});
			}
			catch (Exception e)
			{
				// Failures from run, such as a wrapped exception or an interrupt, are only logged.
				IdeLog.logError(PackUiActivator.getDefault(), e);
			}
		}
	}

	public void setProjectName(String projectName)
	{
		// Does not refresh by itself; open() calls it before the dialog runs, so the deferred
		// refresh from initTable reads this project.
		projectCombo.setText(projectName);
	}

	private Table createTable(Composite parent, Combo projectCombo)
	{
		// A second call disposes the previous table before building a new one in the same parent.
		if (viewPackTable != null)
		{
			viewPackTable.dispose();
		}
		viewPackTable = new Table(parent, SWT.VIRTUAL | SWT.FULL_SELECTION
				| SWT.BORDER | SWT.MULTI);
		viewPackTable.setForeground(SWTResourceManager.getColor(SWT.COLOR_LIST_FOREGROUND));
		viewPackTable.setHeaderVisible(true);
		viewPackTable.setLinesVisible(true);

		final DefaultToolTip toolTip = new DefaultToolTip(viewPackTable);
		toolTip.setBackgroundColor(ResourceManager.getColor(SWT.COLOR_WHITE));
		// Columns are narrow, so hovering shows the cell's full text in a tooltip.
		viewPackTable.addMouseTrackListener(new MouseTrackAdapter()
		{
			public void mouseHover(MouseEvent event)
			{
				Point pt = new Point(event.x, event.y);
				// 获取可视区域第一行item
				for (int index = viewPackTable.getTopIndex(); index < viewPackTable.getItemCount(); index++)
				{
					// Scans rows from the first visible one and stops at the first cell whose
					// bounds contain the pointer; a blank cell hides the tooltip.
					TableItem item = viewPackTable.getItem(index);
					for (int i = 0; i < viewPackTable.getColumnCount(); i++)
					{
						// 得到改行所在的矩形
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt))
						{
							String msg = item.getText(i);
							if (StringUtil.isNotBlank(msg))
							{
								toolTip.setText(item.getText(i));
								// Shown 10 pixels right of and below the pointer.
								toolTip.show(new Point(pt.x + 10, pt.y + 10));
							}
							else
							{
								toolTip.setText(null);
								toolTip.hide();
							}
							return;
						}
					}
				}
				// Reached when the pointer is over no cell, for example below the last row.
				toolTip.hide();
			}
		});

		// Column order must match the setText indexes in createTableItem and the index 4 used by
		// createButton.
		createTableColumn(viewPackTable, 70,
				Messages.ViewPackStatusWizardPage_Version, true);
		createTableColumn(viewPackTable, 140,
				Messages.ViewPackStatusWizardPage_PackageName, true);
		createTableColumn(viewPackTable, 140,
				Messages.ViewPackStatusWizardPage_PackageTime, true);
		createTableColumn(viewPackTable, 190,
				Messages.ViewPackStatusWizardPage_PackageStatus, true);
		createTableColumn(viewPackTable, 70,
				Messages.ViewPackStatusWizardPage_Options, true);
		return viewPackTable;
	}

	private void createTableColumn(Table table, int width, String columnName,
			boolean resize)
	{
		// Columns can be dragged to new positions and resized.
		TableColumn tblclmn = new TableColumn(table, SWT.NONE);
		tblclmn.setWidth(width);
		tblclmn.setText(columnName);
		tblclmn.setMoveable(true);
		tblclmn.setResizable(resize);
	}

	private void createTableItem(Set<PackageStatus> list)
	{
		viewPackTable.clearAll();
		// Rows go first, then the editor controls; the table is emptied before the appid check, so
		// a blank appid still clears it.
		viewPackTable.removeAll();
		// The row buttons are table editors, which outlive the rows they were placed on.
		for (Control editor : viewPackTable.getChildren())
		{
			editor.dispose();
		}
		// Project and appid come from the combo at each rebuild, so rows rebuilt after an action
		// follow the current selection.
		String projectName = projectCombo.getText();
		String appid = getAppid();
		if (StringUtil.isBlank(appid))
		{
			IdeLog.logTrace(PackUiActivator.getDefault(), "APPID IS NULL"); //$NON-NLS-1$
			return;
		}
		if (list == null || list.isEmpty())// 若传递进来的list不存在，则查询get请求
		{
			// Blocking call made on whatever thread called createTableItem.
			list = ViewPackStatusManager.generateAppPackageStatus(appid);
			if (list == null || list.isEmpty()) // 打包列表为空或者接口失败
			{
				return;
			}
		}

		TableItem item = null;
		// Renders four-digit year, month and day, then a space and 24-hour time with seconds; a
		// null time leaves the cell empty.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		for (PackageStatus packageStatus : list)
		{
			// Null entries are skipped, so the table can hold fewer rows than the set has entries.
			if (packageStatus == null)
			{
				continue;
			}
			item = new TableItem(viewPackTable, SWT.NONE);
			item.setText(0, packageStatus.getVersion());
			item.setText(1, packageStatus.getPackageName());
			item.setText(2, packageStatus.getPackageTime() == null ? "" : f.format(packageStatus.getPackageTime()));

			// Only the server codes tested below are translated; any other code is shown in the
			// status column as received. A null code matches no branch and leaves the cell empty.
			String status = packageStatus.getStatus();
			boolean isSuspend = false;
			boolean canSuspend = false;
			// A finished package shows success unless the local download record for this project
			// says downloading, downloaded or failed.
			if ("OK".equals(status)) //$NON-NLS-1$
			{
				status = Messages.ViewPackStatusWizardPage_Success;
				DownloadStatus downloadStatus = DownloadDataManager
						.getInstance().getDownloadStatus(packageStatus,
								projectName);
				if (DownloadStatus.DOWNLOADING == downloadStatus)
				{
					status = Messages.ViewPackStatusWizardPage_Downloading;
				}
				else if (DownloadStatus.SUCCESS == downloadStatus)
				{
					status = Messages.ViewPackStatusWizardPage_Downloaded;
				}
				else if (DownloadStatus.FAILED == downloadStatus)
				{
					status = Messages.ViewPackStatusWizardPage_Download_Error;
				}
			}
			else if ("FAILED".equals(status)) //$NON-NLS-1$
			{
				// The cell shows a fixed prefix followed by the error code, or a fixed
				// unknown-reason text when the code is blank; the row turns red.
				String error = packageStatus.getErrorCode();
				if (StringUtil.isNotBlank(error))
				{
					error = "打包失败，失败原因：" + error;
				}
				else
				{
					error = "打包失败，失败原因未知";
				}
				status = error;
				item.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			}
			else if ("INQUEUE" //$NON-NLS-1$
					.equals(status))// 排队
			{
				status = Messages.ViewPackStatusWizardPage_PACKAGE_STATUS_INQUEUE;
				// Queued jobs can be suspended or cancelled, so they get a suspend button.
				canSuspend = true;
			}
			else if ("SUSPEND" //$NON-NLS-1$
					.equals(status))// 挂起
			{
				status = Messages.ViewPackStatusWizardPage_PACKAGE_STATUS_SUSPEND;
				// Suspended jobs get a resume button in place of suspend.
				isSuspend = true;
			}
			else if ("PACKAGING" //$NON-NLS-1$
					.equals(status))
			{
				status = Messages.ViewPackStatusWizardPage_PACKAGE_STATUS_PACKAGING;
				// 打包中不显示任何按钮
				canSuspend = false;
			}
			else if ("USERCANCEL" //$NON-NLS-1$
					.equals(status))
			{
				status = Messages.ViewPackStatusWizardPage_PACKAGE_STATUS_USERCANCEL;
				canSuspend = false;
			}
			item.setText(3, status == null ? "" : status);

			item.setData("packageName", packageStatus.getPackageName()); //$NON-NLS-1$
			item.setData("isSuspend", isSuspend); //$NON-NLS-1$
			// True only for INQUEUE and SUSPEND, the two states that get buttons in createButton.
			item.setData("canCancel", isSuspend || canSuspend); //$NON-NLS-1$
			// Stored on the row so sendActive can identify the job without reading the combo
			// again.
			item.setData("ticket", packageStatus.getTicket()); // $NON-NLS-1$
			item.setData("appid", appid); // $NON-NLS-1$
			createButton(item, projectName);
		}
	}

	private String getAppid()
	{
		// Example: with the combo empty, the text is blank and the method returns an empty string,
		// not null.
		String projectName = projectCombo.getText();
		String appid = ""; //$NON-NLS-1$
		if (StringUtil.isNotBlank(projectName)
				&& projectCombo.getData(projectName) != null)
		{
			appid = projectCombo.getData(projectName).toString();
		}
		return appid;
	}

	// 增加挂起，重启，取消打包按钮
	private void createButton(final TableItem item, final String projectName)
	{
		// A row marked init already has its editor, so a repeated call adds no second set of
		// buttons.
		String init = (String) item.getData("init"); //$NON-NLS-1$
		if (StringUtil.isBlank(init))
		{
			boolean isSuspend = (boolean) item.getData("isSuspend"); //$NON-NLS-1$
			boolean canCancel = (boolean) item.getData("canCancel"); //$NON-NLS-1$
			// Rows in any other state get no editor, leaving the options cell empty.
			if (!canCancel)
			{
				return;
			}
			// The editor places the button composite over the row's column 4 cell.
			TableEditor te = new TableEditor(viewPackTable);
			te.grabHorizontal = true;
			te.grabVertical = true;
			te.horizontalAlignment = SWT.LEFT;
			Composite composite = new Composite(viewPackTable, SWT.NONE);
			composite.setLayout(new FillLayout());
			composite.setBackground(ResourceManager.getColor(SWT.COLOR_WHITE));
			Button suspend = new Button(composite, SWT.PUSH);
			if (isSuspend)
			{
				suspend.setImage(UIUtils.getImage(PackUiActivator.getDefault(),
						"/icons/resume_co.gif")); //$NON-NLS-1$
				suspend.setToolTipText(Messages.ViewPackStatusWizardPage_Resume);
			}
			else
			{
				suspend.setImage(UIUtils.getImage(PackUiActivator.getDefault(),
						"/icons/suspend_co.gif")); //$NON-NLS-1$
				suspend.setToolTipText(Messages.ViewPackStatusWizardPage_Suspend);
			}
			suspend.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Finds the row lying under the button's composite and rereads isSuspend from
					// it, so the same button sends resume for a suspended job and suspend for a
					// queued one.
					TableItem item = viewPackTable
							.getItem(((Button) e.getSource()).getParent()
									.getLocation());
					boolean isSuspend = (boolean) item.getData("isSuspend"); //$NON-NLS-1$
					sendActive(item, isSuspend ? "resume" //$NON-NLS-1$
							: "suspend", new RunAction() //$NON-NLS-1$
					{
						public void run()
						{
							// 刷新该状态表里的信息
							flushStatus();
						}
					});
				}
			});

			Button cancel = new Button(composite, SWT.PUSH);
			cancel.setToolTipText(Messages.ViewPackStatusWizardPage_Cancel);
			cancel.setBackground(ResourceManager.getColor(SWT.COLOR_WHITE));
			cancel.setImage(UIUtils.getImage(PackUiActivator.getDefault(),
					"/icons/terminate_co.gif")); //$NON-NLS-1$
			cancel.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Cancel uses the row captured when the buttons were built and sends the same
					// request for queued and suspended jobs.
					sendActive(item, "cancel", new RunAction() //$NON-NLS-1$
					{
						public void run()
						{
							// 刷新该状态表里的信息
							flushStatus();
						}
					});
				}
			});
			te.verticalAlignment = SWT.TOP;
			te.setEditor(composite, item, 4);
			// The editor is at least 60 by 30 pixels, so both buttons fit in column 4. It starts at
			// its row's top, where the buttons look their row up again; the row's bounds are right
			// only once the table has laid the new rows out.
			te.minimumHeight = 30;
			te.minimumWidth = 60;
			viewPackTable.getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					// If the table was rebuilt before this runs, the composite is disposed and no
					// layout is attempted.
					if (!composite.isDisposed())
					{
						te.layout();
					}
				}
			});
			item.setData("init", "true"); // $NON-NLS-1$
		}
	}

	private void sendActive(final TableItem item, final String action,
			final RunAction runnable)
	{
		// Read on the UI thread before the worker starts.
		final String appid = (String) item.getData("appid"); //$NON-NLS-1$
		final String ticket = (String) item.getData("ticket"); //$NON-NLS-1$
		IWizardContainer dialog = getWizard().getContainer();
		if (dialog instanceof MakePackageWizardDialog)
		{
			try
			{
				((MakePackageWizardDialog) dialog).run(true, true,
						new IRunnableWithProgress()
						{
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException
							{
								monitor.beginTask("", 2); //$NON-NLS-1$
								try
								{
									// Sends the action to the server; the returned status is
									// stored on the runnable before it runs.
									String status = ViewPackStatusManager
											.sendActive(appid, ticket, action);
									runnable.setStatus(status);

									monitor.worked(1);
									// Pauses 500 ms after the request, runs the refresh on the UI
									// thread, and pauses again before finishing the progress.
									Thread.sleep(500);
									viewPackTable.getDisplay().syncExec(
											runnable);
									monitor.worked(2);
									Thread.sleep(500);
								}
								catch (CoreException e)
								{
									monitor.worked(2);
									Thread.sleep(500);

									viewPackTable.getDisplay().asyncExec(
											new Runnable()
											{
												public void run()
												{
													setErrorMessage(Messages.ViewPackStatusWizardPage_Request_Faild);
												}
											});
									IdeLog.logError(PackUiActivator.getDefault(), e);
									return;
								}
								finally
								{
									monitor.done();
								}
							}
						});
			}
			catch (Exception e)
			{
				// Any other failure from run is only logged.
				IdeLog.logError(PackUiActivator.getDefault(), e);
			}
		}
	}

	/**
	 * Runnable that can carry the server's reply to a row action; an inner class, so its run can
	 * call the page's flushStatus.
	 */
	abstract class RunAction implements Runnable
	{
		protected String status;

		public void setStatus(String status)
		{
			this.status = status;
		}
	}

	public static void open()
	{
		// Same as open(null): the current MKey project, or else the first project, is shown.
		open(null);
	}

	/**
	 * Opens the status page on its own, showing the named project's packages; null shows the
	 * current or first project's.
	 */
	public static void open(String projectName)
	{
		MakePackageWizard wizard = new MakePackageWizard();
		// Shows this page alone, so initTable asks for login if needed and then refreshes.
		wizard.setNeedMakePackageWizardPage(false);
		wizard.setForcePreviousAndNextButtons(false);
		// Gives the dialog the progress monitor that the run calls in flushStatusWithProgress and
		// sendActive show.
		wizard.setNeedsProgressMonitor(true);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		MakePackageWizardDialog dialog = new MakePackageWizardDialog(shell,
				wizard);
		// Minimum size chosen so the five table columns, 610 pixels wide together, fit without
		// scrolling.
		dialog.setMinimumPageSize(620, 350);
		dialog.setHelpAvailable(false);
		// create() builds the page controls, so the combo exists for setProjectName before open()
		// starts the event loop that runs the deferred refresh.
		dialog.create();
		if (projectName != null)
		{
			((ViewPackStatusWizardPage) wizard.getStartingPage()).setProjectName(projectName);
		}

		dialog.open();
	}
}
