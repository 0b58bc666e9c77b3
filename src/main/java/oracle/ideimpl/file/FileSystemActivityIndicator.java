/*
 * Installs a decorator around the file and jar URL helpers, so each monitored helper call is
 * wrapped in on() and off() on a single indicator that counts the calls in flight and records the
 * threads making them. The status bar button's icon shows one of three states: a call running on
 * the event dispatch thread, a call running on some other thread, or no activity. Its tooltip
 * names one active thread. off() restarts a 200 ms single-shot timer whose tick calls update(), so
 * the icon goes back to off only after activity pauses. Clicking the button logs the stack of each
 * tracked thread, and a click made while no thread is tracked is remembered so that activity
 * starting within half a second triggers the dump.
 */
package oracle.ideimpl.file;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oracle.ide.Ide;
import oracle.ide.controls.StatusBar;
import oracle.ide.controls.Toolbar;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ideimpl.file.res.FileChangeBundle;
import oracle.javatools.icons.OracleIcons;

/**
 * Monitors {@code FileSystem} calls issued to the file or JAR protocol,
 * and shows an indicator icon when the calls are being issued.  A tooltip
 * changes, indicating which Thread is generating the file operation.  If the
 * icon is clicked, thread stacks are logged for all threads
 * issuing file system calls.
 */
public final class FileSystemActivityIndicator implements ActionListener {
    /**
     * Installs a {@code FileSystemMonitor} to intercept file and JAR URL
     * activity and provide reporting.
     */
    public static void install() {
        // Only these two protocols are wrapped; helpers registered for any other protocol are left
        // alone.
        install(Arrays.asList("file", "jar"));
    }

    private static void install(final Collection<String> protocols) {
        // One indicator is created per install and shared by the monitors of every listed
        // protocol, so its count and thread set cover all of them together.
        final FileSystemActivityIndicator indicator = new FileSystemActivityIndicator();

        for (final String protocol : protocols) {
            // The helper currently registered is fetched first so that the monitor can forward to
            // it; registering the monitor then replaces it for that protocol.
            final URLFileSystemHelper oldHelper =
                URLFileSystem.findHelper(protocol);
            URLFileSystem.registerHelper(protocol,
                                         new FileSystemMonitor(oldHelper,
                                                               indicator));
        }
    }

    /**
     * Loads res/activity.png relative to the monitor class and falls back to a stock icon only
     * when the toolkit returns no image.
     */
    private static Icon getAccessIcon() {
        final URL url = FileSystemMonitor.class.getResource("res/activity.png");
        final Image image = Toolkit.getDefaultToolkit().getImage(url);
        return image != null ?
                   new ImageIcon(image) : OracleIcons.getIcon("unverifiedbreakpoint.png");
    }
    
    private static Logger getLogger() {
        return Logger.getLogger(FileSystemActivityIndicator.class.getName());
    }
    
    private static final Icon OFF_ICON =
        OracleIcons.getIcon("disabledbreakpoint.png");
    private static final Icon ACTIVITY_ICON =
        getAccessIcon();
    private static final Icon EVENT_THREAD_ACTIVITY_ICON =
        OracleIcons.getIcon("unverifiedbreakpoint.png");
    private static final String DEFAULT_TOOLTIP =
        FileChangeBundle.get("FILE_SYSTEM_ACTIVITY_TOOLTIP");
    private static final String THREAD_ACTIVITY_PATTERN =
        FileChangeBundle.get("FILE_SYSTEM_ACTIVITY_ON_THREAD");
    private static final String LINE_SEPARATOR =
        System.getProperty("line.separator");

    /**
     * Number of monitored calls currently running on all threads; on() increments it and off()
     * decrements it.
     */
    private final AtomicInteger counter = new AtomicInteger();
    /**
     * Holds the System.nanoTime of a click that found no tracked threads, or -1 when no such click
     * is pending.
     */
    private final AtomicLong lastThreadDump = new AtomicLong(-1L);
    /**
     * Used as a concurrent set of the threads inside a monitored call; the value is always this
     * indicator, and a thread appears only once however many calls it has open.
     */
    private final ConcurrentMap<Thread, FileSystemActivityIndicator> threads =
        new ConcurrentHashMap<Thread, FileSystemActivityIndicator>();
    private final JButton button;
    private final Timer timer;

    /**
     * Written only on the event thread by on() and off(), but read by update() on whichever thread
     * calls it, hence volatile.
     */
    private volatile boolean isEventThreadActivity;

    /**
     * These two caches are read and written only inside the refresh runnable on the event thread,
     * and they let it skip tooltip and icon calls that would change nothing.
     */
    private String lastThreadName;
    private Icon lastIcon;

    public FileSystemActivityIndicator() {
        // Without a UI, button and timer stay null, and on() and off() then only keep the counter
        // and the thread set.
        if (Ide.getIdeArgs().getCreateUI()) {
            button = new JButton();
            button.setIcon(OFF_ICON);
            button.setFocusable(false);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent event) {
                    dumpThreads();
                }
            });
    
            // With repeats off, the timer fires actionPerformed once, 200 ms after its latest
            // restart, so a steady stream of calls keeps postponing the update.
            timer = new Timer(200, this);
            timer.setRepeats(false);
    
            final StatusBar statusBar = Ide.getStatusBar();
            if (statusBar != null) {
                final Toolbar toolbar = statusBar.getToolbar();
                if (toolbar != null) {
                    toolbar.add(button);
                    button.setToolTipText(DEFAULT_TOOLTIP);
    
                    toolbar.add(Box.createRigidArea(new Dimension(7, 0)));
                    // Validated so that the newly added button and spacer are laid out in the
                    // status bar.
                    statusBar.getGUI().validate();
                }
            }
        }
        else {
            this.button = null;
            this.timer = null;
        }
    }

    void on() {
        final boolean isEventThread = EventQueue.isDispatchThread();

        if (isEventThread) {
            isEventThreadActivity = true;
        }

        threads.put(Thread.currentThread(), this);
        
        // The UI is refreshed only on the 0-to-1 transition or for event-thread calls, so three
        // overlapping worker calls cause one update, not three.
        if (counter.incrementAndGet() == 1 || isEventThread) {
            if (button != null) {
                update();                
                
                // A click with no activity shortly before: dump as soon as activity starts
                final long timestamp = lastThreadDump.getAndSet(-1L);                
                if (timestamp != -1L) {
                    final long delta = System.nanoTime() - timestamp;
                    
                    if (delta < 500000000L) {
                        dumpThreads();
                    }
                }
            }
        }
    }

    /**
     * Does not repaint directly; the icon changes only when the timer fires, 200 ms after the last
     * off() with no further restart.
     */
    void off() {
        threads.remove(Thread.currentThread());
        counter.decrementAndGet();

        if (EventQueue.isDispatchThread()) {
            isEventThreadActivity = false;
        }
        
        if (timer != null) {
            timer.restart();
        }
    }

    private void update() {
        final Icon icon;
        
        // Icon priority: event-thread activity beats other activity, which beats off.
        if (isEventThreadActivity) {
            icon = EVENT_THREAD_ACTIVITY_ICON;
        } else if (counter.get() > 0) {
            icon = ACTIVITY_ICON;
        } else {
            icon = OFF_ICON;
        }
        
        final Iterator<Thread> iterator = threads.keySet().iterator();
        final String threadName;
        
        // The tooltip names the first key in the map's iteration order, which ConcurrentHashMap
        // does not tie to call order.
        if (iterator.hasNext()) {
            threadName = iterator.next().getName();
        }
        else {
            threadName = null;
        }
        
        final Runnable refresh = new Runnable() {
            public void run() {
                // A reference comparison, so a change between null and a name always resets the
                // tooltip.
                if (threadName != lastThreadName) {
                    lastThreadName = threadName;
                    
                    final String tooltip = threadName == null ?
                        DEFAULT_TOOLTIP :
                        MessageFormat.format(THREAD_ACTIVITY_PATTERN, threadName);
                    
                    button.setToolTipText(tooltip);
                }
                
                if (icon != lastIcon) {
                    lastIcon = icon;
                    button.setIcon(icon);
                    // Painted at once because, when update runs on the event thread, that thread
                    // goes straight on to the file call and a queued repaint would wait until that
                    // call finished.
                    button.paintImmediately(0, 0, button.getWidth(), button.getHeight());
                }
            }
        };
        
        // Swing components are touched only on the event thread: inline when already there,
        // otherwise queued.
        if (EventQueue.isDispatchThread()) {
            refresh.run();
        } else {
            SwingUtilities.invokeLater(refresh);
        }
    }

    /**
     * Builds one block per tracked thread, made of a formatted header line and then one "\tat "
     * line per stack frame. Empty text means no thread was tracked, so nothing is logged and the
     * click time is stored for on() to act on.
     */
    private void dumpThreads() {
        final StringBuilder string = new StringBuilder();
        
        for (final Thread thread : threads.keySet()) {            
            string.append(MessageFormat.format(THREAD_ACTIVITY_PATTERN, thread.getName()));
            string.append(LINE_SEPARATOR);
            
            for (final StackTraceElement element : thread.getStackTrace()) {
                string.append("\tat ");
                string.append(element);
                string.append(LINE_SEPARATOR);
            }
        }
        
        final String text = string.toString();
        
        if (!text.isEmpty()) {            
            getLogger().info(text);
        } else {
            lastThreadDump.set(System.nanoTime());
        }
    }
    
    /**
     * Timer callback that refreshes the icon and tooltip after activity has paused.
     */
    public void actionPerformed(final ActionEvent event) {        
        update();
    }
}
