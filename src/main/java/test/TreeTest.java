/*
 * Opens a dialog from the application-level Standard library, attaches a printing expansion
 * listener and a new mutable tree data model to its "tree" control, then fills the model with a
 * ROOT > Child1 > Child2 chain. The dialog runs modally and is disposed once it closes.
 * showTreeFromButton adapts a button action event to showTree, and main is empty.
 */
package test;

import com.sun.star.awt.ActionEvent;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XDialog;
import com.sun.star.awt.XDialogProvider;
import com.sun.star.awt.tree.ExpandVetoException;
import com.sun.star.awt.tree.TreeExpansionEvent;
import com.sun.star.awt.tree.XMutableTreeDataModel;
import com.sun.star.awt.tree.XMutableTreeNode;
import com.sun.star.awt.tree.XTreeControl;
import com.sun.star.awt.tree.XTreeExpansionListener;
import com.sun.star.beans.XPropertySet;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.script.provider.XScriptContext;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.view.SelectionType;

public class TreeTest {
    
    /**
     * Each callback only prints its event name; neither veto method throws ExpandVetoException, so
     * every expand and collapse proceeds.
     */
    public static class TreeExpansionListener implements XTreeExpansionListener {

        @Override
        public void disposing(EventObject event) {

        }

        @Override
        public void requestChildNodes(TreeExpansionEvent event) {
            System.out.println( "requestChildNodes" );
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent event) {
            System.out.println( "treeCollapsed" );
        }

        @Override
        public void treeCollapsing(TreeExpansionEvent event)
                throws ExpandVetoException {
            System.out.println( "treeCollapsing" );
        }

        @Override
        public void treeExpanded(TreeExpansionEvent event) {
            System.out.println( "treeExpanded" );
        }

        @Override
        public void treeExpanding(TreeExpansionEvent event)
                throws ExpandVetoException {
            System.out.println( "treeExpanding" );

        }
        
    }
    
    /**
     * The action event is ignored; the parameter pair only lets a control's action event invoke
     * showTree.
     */
    public static void showTreeFromButton( XScriptContext xScriptContext, ActionEvent ev ) {
        showTree( xScriptContext );
    }

    public static void showTree( XScriptContext xScriptContext ) {
        XComponentContext xContext = xScriptContext.getComponentContext();
        XMultiComponentFactory xMcf = xContext.getServiceManager();
        try {
            Object dp = xMcf.createInstanceWithContext( "com.sun.star.awt.DialogProvider", xContext );
            XDialogProvider xDialogProv = UnoRuntime.queryInterface( XDialogProvider.class, dp );
            // The script URL names Dialog1 in the Standard library at application location, not in
            // a document.
            XDialog xDialog = xDialogProv.createDialog( "vnd.sun.star.script:Standard.Dialog1?location=application" );
            XControlContainer xControlContainer = UnoRuntime.queryInterface( XControlContainer.class, xDialog );
            XControl xControl = xControlContainer.getControl( "tree" );
            XTreeControl xTreeControl = UnoRuntime.queryInterface( XTreeControl.class, xControl );
            // Registered on the control view, not the model, so it reports user expand and
            // collapse actions.
            xTreeControl.addTreeExpansionListener( new TreeExpansionListener() );
            XControlModel xControlModel = xControl.getModel();
            XPropertySet xPropSet = UnoRuntime.queryInterface( XPropertySet.class, xControlModel );
            
            Object treeDataModel = xMcf.createInstanceWithContext( "com.sun.star.awt.tree.MutableTreeDataModel", xContext );
            XMutableTreeDataModel xMutableTreeDataModel = UnoRuntime.queryInterface( XMutableTreeDataModel.class, treeDataModel );
            
            xPropSet.setPropertyValue( "SelectionType", SelectionType.SINGLE );
            // The model is bound before any nodes exist; the nodes below are added to this same
            // model object.
            xPropSet.setPropertyValue( "DataModel", xMutableTreeDataModel );
            
            // Prints true when the query for XMutableTreeDataModel returned null, just before the
            // model is first used to create nodes.
            System.out.println( xMutableTreeDataModel == null );
            // The second createNode argument is the children-on-demand flag; false is used for
            // every node here.
            XMutableTreeNode xRootNode = xMutableTreeDataModel.createNode( "ROOT", false );
            xMutableTreeDataModel.setRoot( xRootNode );
            
            XMutableTreeNode xChildNode = xMutableTreeDataModel.createNode( "Child1", false  );
            xRootNode.appendChild( xChildNode );
            
            XMutableTreeNode xChildNode2 = xMutableTreeDataModel.createNode( "Child2", false  );
            // Child2 goes under Child1 rather than ROOT, giving three levels.
            xChildNode.appendChild( xChildNode2 );

            // execute blocks until the user closes the dialog, so dispose runs only afterwards.
            xDialog.execute();
            XComponent xComponent = UnoRuntime.queryInterface( XComponent.class, xDialog );
            xComponent.dispose();
            
            
        } catch ( com.sun.star.uno.Exception e ) {
            // Any UNO exception from service creation or property setting is printed and the
            // method returns.
            e.printStackTrace();
        }

    }
    
    /**
     * Without a String[] parameter the JVM does not use this as a launch entry.
     */
    public static void main () {
        
    }

}
