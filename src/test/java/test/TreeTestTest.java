/*
 * Integration tests that run Java scripts from a TreeTest package inside a separate soffice
 * process and check the dialog each one shows. The class setup runs install.sh into a private
 * profile, starts soffice listening on a local socket with that profile, and connects over UNO.
 * Each test calls open to start a script on a background thread and wait for a visible top window
 * titled Dialog1. The test then inspects that dialog through the accessibility API and calls
 * close. open and close share the static run task, so close must follow an open.
 */
package test;

import static com.sun.star.uno.UnoRuntime.queryInterface;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.accessibility.AccessibleRole;
import com.sun.star.accessibility.AccessibleStateType;
import com.sun.star.accessibility.XAccessible;
import com.sun.star.accessibility.XAccessibleAction;
import com.sun.star.accessibility.XAccessibleContext;
import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.PosSize;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XExtendedToolkit;
import com.sun.star.awt.XWindow2;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XDesktop;
import com.sun.star.script.provider.XScriptProviderFactory;
import com.sun.star.uno.XComponentContext;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TreeTestTest {

    /**
     * soffice's standard output goes to this file; the listener test reads the events logged
     * there.
     */
    private static final File OUT = new File( "target/soffice.out" );
    private static Process soffice;
    private static XComponentContext context;
    /**
     * The script call started by the latest open; close waits on it to finish.
     */
    private static FutureTask<Object> run;

    @BeforeClass
    public static void start() throws Exception {
        // The installer gets the profile directory and must exit with status 0 within 120 seconds.
        Process install = new ProcessBuilder( "./install.sh", "target/profile" ).inheritIO().start();
        assertTrue( install.waitFor( 120, SECONDS ) && install.exitValue() == 0 );
        String url = "socket,host=127.0.0.1,port=2083;urp;";
        // UserInstallation points soffice at the profile the installer filled, so the
        // user-location scripts are found there.
        soffice = new ProcessBuilder( "soffice", "-env:UserInstallation=file://" + new File( "target/profile" ).getAbsolutePath(),
                "--accept=" + url, "--nodefault", "--norestore" ).inheritIO().redirectOutput( OUT ).start();
        // soffice needs time to open its socket; failed connects retry every 500 ms and the error
        // is rethrown once i passes 120, about a minute in.
        for ( int i = 0; context == null; i++ ) {
            try {
                context = queryInterface( XComponentContext.class, UnoUrlResolver.create(
                        Bootstrap.createInitialComponentContext( null ) ).resolve( "uno:" + url + "StarOffice.ComponentContext" ) );
            } catch ( Exception e ) {
                if ( i > 120 ) throw e;
                Thread.sleep( 500 );
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Terminating the desktop shuts soffice down; the process must then exit within 60
        // seconds.
        queryInterface( XDesktop.class, create( "com.sun.star.frame.Desktop" ) ).terminate();
        assertTrue( soffice.waitFor( 60, SECONDS ) );
    }

    @Test
    public void showTreeOpensDialog1WithTheTree() throws Exception {
        XDialog dialog = open( "showTree" );
        XAccessibleContext node = tree( dialog );
        assertFalse( node.getAccessibleStateSet().contains( AccessibleStateType.MULTI_SELECTABLE ) );
        // Follows the first child at each level: tree to ROOT, ROOT to Child1, Child1 to Child2.
        for ( String name : new String[] { "ROOT", "Child1", "Child2" } ) {
            node = node.getAccessibleChild( 0 ).getAccessibleContext();
            assertEquals( name, node.getAccessibleName() );
        }
        close( dialog );
    }

    @Test
    public void listenerLogsExpandingAndCollapsing() throws Exception {
        XDialog dialog = open( "showTree" );
        XAccessibleAction root = queryInterface( XAccessibleAction.class, tree( dialog ).getAccessibleChild( 0 ) );
        // Action 0 on the root toggles it, so two calls expand and then collapse it, giving the
        // four events expected at the end of the log.
        root.doAccessibleAction( 0 );
        root.doAccessibleAction( 0 );
        close( dialog );
        String log = new String( Files.readAllBytes( OUT.toPath() ) );
        assertTrue( log, log.endsWith( "false\ntreeExpanding\ntreeExpanded\ntreeCollapsing\ntreeCollapsed\n" ) );
    }

    @Test
    public void showTreeFromButtonOpensDialog1() throws Exception {
        // The button handler receives a default ActionEvent as its only argument.
        close( open( "showTreeFromButton", new ActionEvent() ) );
    }

    private static Object create( String service ) throws Exception {
        return context.getServiceManager().createInstanceWithContext( service, context );
    }

    private static XDialog open( String function, Object... args ) throws Exception {
        XScriptProviderFactory factory = queryInterface( XScriptProviderFactory.class,
                context.getValueByName( "/singletons/com.sun.star.script.provider.theMasterScriptProviderFactory" ) );
        // Empty one-element arrays are passed for the out-parameter indexes and values that invoke
        // fills.
        run = new FutureTask<>( () -> factory.createScriptProvider( "" ).getScript( "vnd.sun.star.script:TreeTest.test.TreeTest."
                + function + "?language=Java&location=user" ).invoke( args, new short[1][], new Object[1][] ) );
        new Thread( run ).start(); // execute() blocks
        XExtendedToolkit toolkit = queryInterface( XExtendedToolkit.class, create( "com.sun.star.awt.Toolkit" ) );
        // Up to 300 polls, 200 ms apart, give the dialog about a minute to appear.
        for ( int tries = 0; tries < 300; tries++, Thread.sleep( 200 ) ) {
            for ( int i = 0; i < toolkit.getTopWindowCount(); i++ ) {
                XDialog dialog = queryInterface( XDialog.class, toolkit.getTopWindow( i ) );
                // Listed before execute() shows it, and for a moment after it ends.
                if ( dialog != null && "Dialog1".equals( dialog.getTitle() ) && queryInterface( XWindow2.class, dialog ).isVisible() ) return dialog;
            }
        }
        // If the script already failed, get rethrows its error here, which is more useful than the
        // generic assertion below.
        run.get( 1, SECONDS );
        throw new AssertionError( "Dialog1 did not open" );
    }

    /** execute() can sleep through endExecute() until the next event: moving the window makes one. */
    private static void close( XDialog dialog ) throws Exception {
        dialog.endExecute();
        // Each pass moves the window one pixel further right, up to 100 times, 300 ms apart, until
        // the script call returns.
        for ( int x = 0; !run.isDone() && x < 100; x++, Thread.sleep( 300 ) ) {
            queryInterface( XWindow2.class, dialog ).setPosSize( x, 0, 0, 0, PosSize.X );
        }
        // Rethrows any script failure, or times out if the call is still blocked.
        run.get( 1, SECONDS );
    }

    private static XAccessibleContext tree( XDialog dialog ) throws Exception {
        // The tree is taken to be the dialog's first accessible child; the role check fails the
        // test otherwise.
        XAccessibleContext tree = queryInterface( XAccessible.class, dialog ).getAccessibleContext().getAccessibleChild( 0 ).getAccessibleContext();
        assertEquals( AccessibleRole.TREE, tree.getAccessibleRole() );
        return tree;
    }
}
