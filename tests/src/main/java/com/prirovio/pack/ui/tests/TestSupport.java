package com.prirovio.pack.ui.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import com.prirovio.core.auth.UserAuth;
import com.prirovio.core.project.MKeyConvertor;
import com.prirovio.core.utils.EclipseUtil;
import com.prirovio.pack.ui.GifViewer;
import com.prirovio.pack.ui.wizard.MakePackageDialog;

/** Projects, widgets and modal dialogs for the tests, which run on the UI thread. */
final class TestSupport {

	/**
	 * Both are null when the system properties are not set.
	 */
	static final String USER = System.getProperty("pack.tests.user");
	static final String PASSWORD = System.getProperty("pack.tests.password");

	private TestSupport() {
	}

	/** Signs in to the stand-in and turns off the run-on-device reminder. */
	static void signIn() throws Exception {
		assertTrue(UserAuth.login(USER, PASSWORD).isOk());
		EclipseUtil.instanceScope().getNode("com.prirovio.pack.ui").putBoolean("com.prirovio.ui.remind_user_rundevices_selector", true);
	}

	static String manifest(String appid, String extra) {
		return "{\"appid\":\"" + appid + "\",\"name\":\"Demo\",\"version\":\"1.0.0\"," + extra
				+ "\"plus\":{\"distribute\":{\"apple\":{\"appid\":\"com.example.demo\",\"devices\":\"universal\"},"
				+ "\"google\":{\"packagename\":\"com.example.demo\"}}}}";
	}

	/** A new open project with the MKey nature, the files given as path and content pairs. */
	static IProject project(String name, String... files) throws Exception {
		// The nanoTime suffix gives every call a new name, so tests and reruns in one workspace do
		// not collide.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name + System.nanoTime());
		File dir = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(project.getName()).toFile();
		// Files go to disk before create(), so create() takes the nature from this .project. The
		// arguments must come in path and content pairs, and an odd count throws.
		FileUtils.writeStringToFile(new File(dir, ".project"), "<?xml version=\"1.0\"?><projectDescription><name>" + project.getName()
				+ "</name><natures><nature>com.prirovio.projects.ui.MKeyNature</nature></natures></projectDescription>", StandardCharsets.UTF_8);
		for (int i = 0; i < files.length; i += 2) {
			FileUtils.writeStringToFile(new File(dir, files[i]), files[i + 1], StandardCharsets.UTF_8);
		}
		project.create(null);
		project.open(null);
		return project;
	}

	/** Opens the packaging dialog without blocking and waits until the stand-in's answer filled it. */
	static MakePackageDialog openDialog(IProject project) {
		MakePackageDialog dialog = new MakePackageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				MKeyConvertor.convert(project), false);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The dialog shows a GifViewer until the answer arrives, so its removal marks the dialog
		// as filled.
		waitFor("promotion answer", () -> find(dialog.getShell(), GifViewer.class).isEmpty());
		return dialog;
	}

	/** Whether the status page lists the rows and no request of it is running (its buttons work again). */
	static boolean statusListed(Shell shell, int rows) {
		// This needs at least one table in the shell, because get(0) throws otherwise.
		return find(shell, org.eclipse.swt.widgets.Table.class).get(0).getItemCount() == rows && button(shell, "刷新").isEnabled();
	}

	/** Runs the event loop until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// This allows 30 s; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		Display display = Display.getCurrent();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// When no event is pending, a 20 ms timer wakes sleep(). The condition is then checked
			// again even if nothing else posts an event.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}

	/** Runs the event loop for a moment, e.g. for layouts posted to it. */
	static void settle() {
		long end = System.currentTimeMillis() + 300;
		waitFor("a moment", () -> System.currentTimeMillis() > end);
	}

	static void waitForJobs() {
		waitFor("jobs", () -> Job.getJobManager().isIdle());
	}

	/**
	 * The search is depth-first over all descendants, and the root itself is never included.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	static Button button(Composite root, String text) {
		for (Button button : find(root, Button.class)) {
			// Mnemonic ampersands are removed, so "&OK" matches "OK". The first match in tree
			// order wins.
			if (button.getText().replace("&", "").equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The text field whose manifest path ("id") ends with the name. */
	static Text text(Composite root, String idEnd) {
		for (Text text : find(root, Text.class)) {
			if (text.getData("id") != null && text.getData("id").toString().endsWith(idEnd)) {
				return text;
			}
		}
		throw new AssertionError("no text " + idEnd);
	}

	/** Sets a check box or radio as a click does and tells its listeners. */
	static void select(Button button, boolean selected) {
		button.setSelection(selected);
		// setSelection alone sends no event, so the listeners are run here with an empty Event.
		button.notifyListeners(SWT.Selection, new Event());
	}

	static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks a control that listens for the mouse rather than for selection. */
	static void mouseDown(Control control) {
		control.notifyListeners(SWT.MouseDown, new Event());
	}

	/** All label, link and text contents of the shell. */
	static String contents(Shell shell) {
		StringBuilder text = new StringBuilder(shell.getText());
		for (Control control : find(shell, Control.class)) {
			if (control instanceof Label) {
				text.append('\n').append(((Label) control).getText());
			} else if (control instanceof Link) {
				text.append('\n').append(((Link) control).getText());
			} else if (control instanceof Text) {
				text.append('\n').append(((Text) control).getText());
			} else if (control instanceof org.eclipse.swt.widgets.List) {
				text.append('\n').append(String.join("\n", ((org.eclipse.swt.widgets.List) control).getItems()));
			}
		}
		return text.toString();
	}

	/**
	 * Answers the next new shell that shows the text by pressing its button (or closing it when
	 * the label is null), from within whatever modal loop runs then; the watch receives what the
	 * shell showed.
	 */
	static Watch answer(String shown, String buttonLabel) {
		return whenShell(shown, shell -> true, shell -> {
			if (buttonLabel == null) {
				shell.close();
			} else {
				press(button(shell, buttonLabel));
			}
		});
	}

	/**
	 * Runs the action on the next new shell that shows the text, once it is ready, from within
	 * whatever modal loop runs then; the watch receives what the shell showed before.
	 */
	static Watch whenShell(String shown, Predicate<Shell> ready, Consumer<Shell> action) {
		Watch seen = new Watch();
		Display display = Display.getCurrent();
		// Shells open at this call are excluded, so only a shell that opens later gets the action.
		Set<Shell> before = new HashSet<Shell>(Arrays.asList(display.getShells()));
		long end = System.currentTimeMillis() + 30000;
		// This polls every 100 ms through timerExec. The timer also runs inside nested modal
		// loops, so it can answer while the caller is blocked in press(). After 30 s it gives up
		// silently and the watch stays null.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (seen.stopped) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (!before.contains(shell) && !shell.isDisposed() && shell.isVisible() && contents(shell).contains(shown)
							&& ready.test(shell)) {
						// The contents are taken before the action, which may dispose the shell.
						seen.set(contents(shell));
						action.accept(shell);
						// The watch acts once: after acting it does not reschedule.
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(100, this);
				}
			}
		});
		return seen;
	}

	/** What a watched shell showed; stopping ends the watch. */
	static final class Watch extends AtomicReference<String> {
		private static final long serialVersionUID = 1L;
		/**
		 * This is volatile because the timer reads it. stop() only prevents later polls and
		 * returns null when no shell matched.
		 */
		private volatile boolean stopped;

		String stop() {
			stopped = true;
			return get();
		}
	}
}
