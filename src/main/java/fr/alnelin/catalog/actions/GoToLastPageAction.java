/*
 * Moves a Catalog to its final page, first undoing whatever special mode it is in. startAction
 * reads the catalog's mode flags in a fixed order and acts only on the first that is set. Each
 * branch builds a fresh QueueHandler, appends the actions ActionManager returns for one or more
 * named steps, and only then starts the queue. For 3D, zoom, diapo and the favorites list it
 * queues a leaving step, a doNothing wait and a re-issued lastPage; in the plain view it writes
 * new_position into the shared paramsObject map and queues goToPage.
 */
package fr.alnelin.catalog.actions;

import android.app.Activity;
import android.view.View;

import fr.alnelin.R;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.objects.Catalog;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GoToLastPageAction extends AbstractAction
{
	/**
	 * TAG id used for logcat displays.
	 */
	final private static String TAG = "GoToLastPageAction";
	
	/**
	 * All five arguments go unchanged to AbstractAction; startAction later casts targetObject to
	 * Catalog and may write into paramsObject, so that map must be mutable.
	 */
	public GoToLastPageAction ( AbstractContainer callerObject , 
									AbstractContainer initiatorObject , 
									Object targetObject , 
									Boolean isInteractive,
									Map<String,String> paramsObject)
	{
		super(callerObject,
				initiatorObject,
				targetObject,
				isInteractive,
				paramsObject);
	}

	
	
	public void startAction()
	{
		// The cast throws ClassCastException when the target is not a Catalog, so callers must
		// pass the catalog itself as targetObject.
		Catalog catalog = (Catalog) getTargetObject();

		// Flags are tested in this order and only the first true one acts, so a catalog in both 3D
		// and zoom mode is handled as 3D.
		if ( catalog.getIsIn3DMode() )
		{
			// Each branch creates its own queue; steps are appended in the order they must run,
			// and startQueue is called only after the last one is added.
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);

			// First : Flip the 3D view
			List<AbstractAction> actions = ActionManager.getInstance().getAction("flip3D", null, null, catalog.getInternalId(), "flip3D", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Second : Place the catalog in the doNothing mode to wait for the completion
			actions = ActionManager.getInstance().getAction("doNothing", null, null, catalog.getInternalId(), "doNothing", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Third : Once the flip finished, call the last page again.
			actions = ActionManager.getInstance().getAction("lastPage", null, getInitiatorObject(), catalog.getInternalId(), "lastPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			
			mainQue.startQueue();
		}
		else if ( catalog.getIsInZoomMode() )
		{
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);

			// First : End the zoom
			List<AbstractAction> actions = ActionManager.getInstance().getAction("zoomPageEnd", null, null, catalog.getInternalId(), "zoomPageEnd", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Second : Place the catalog in the doNothing mode to wait for the completion
			actions = ActionManager.getInstance().getAction("doNothing", null, null, catalog.getInternalId(), "doNothing", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Third : Once the zoom ended, call the last page again.
			actions = ActionManager.getInstance().getAction("lastPage", null, getInitiatorObject(), catalog.getInternalId(), "lastPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}
		else if ( catalog.getIsInSummary() )
		{
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
			// In the summary no page step is queued: only goToSummary runs, and the last-page
			// request ends there.
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goToSummary", null, null, catalog.getInternalId(), "goToSummary", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			mainQue.startQueue();
		}
		else if ( catalog.getIsInSearch())
		{
			// Go back to the catalog mode when in search mode
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
			// Search is left through goBackFromSearch alone; unlike the 3D and zoom cases no
			// lastPage step follows, so the page does not change in this call.
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, catalog.getInternalId(), "goBackFromSearch", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			mainQue.startQueue();
		}
		else if ( catalog.getIsInIndexAZ())
		{
			// The index flag is cleared before the view is looked at, so both inner paths leave
			// the catalog out of index mode.
			catalog.setIsInIndexAZ(false);
			// Requires the catalog's context to be an Activity; a visible fl_index panel is only
			// hidden here and no action is queued.
			if(((Activity)catalog.getContext()).findViewById(R.id.fl_index).getVisibility() == View.VISIBLE)
			{
				((Activity)catalog.getContext()).findViewById(R.id.fl_index).setVisibility(View.GONE);
				//Download the page if we're using downloadAll option
				if("y".equals(catalog.getCatalogInfo().getDwndAll()))
				{
					// The folder is the external files directory, a slash, then the catalog
					// description; the result of mkdirs is not checked, so an existing folder does
					// not stop verifyCurrentPage.
					File tempDir = new File(catalog.getContext().getExternalFilesDir(null)+"/"+catalog.getCatalogInfo().getCatalogDesc());
					tempDir.mkdirs();
						
					FileManager.verifyCurrentPage(tempDir.getPath(), catalog.getCurrentPage(), catalog.getCatalogInfo().getDwndAll());
				}
			}
			else
			{
				// Go back to the catalog mode
				QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
				// With the panel already hidden, the index is left through the same
				// goBackFromSearch step that search mode uses.
				List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, catalog.getInternalId(), "goBackFromSearch", false,paramsObject);
				for ( AbstractAction abstractAction : actions )
				{
					mainQue.addItemToQueue(abstractAction);
				}

				mainQue.startQueue();
			}
		}
		else if ( catalog.getIsInDiapoMode() )
		{
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);

			// First : Leave the diapo page
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromDiapoPage", null, null, catalog.getInternalId(), "goBackFromDiapoPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Second : Place the catalog in the doNothing mode to wait for the completion
			actions = ActionManager.getInstance().getAction("doNothing", null, null, catalog.getInternalId(), "doNothing", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Third : Once back, call the last page again.
			actions = ActionManager.getInstance().getAction("lastPage", null, getInitiatorObject(), catalog.getInternalId(), "lastPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			
			mainQue.startQueue();
		}
		else if ( catalog.getIsInFavoritesList())
		{
			// The favorites list is left through goBackFromDiapoPage, the same step as diapo mode,
			// then waits and re-issues lastPage.
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);

			// First : Leave the diapo page
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromDiapoPage", null, null, catalog.getInternalId(), "goBackFromDiapoPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Second : Place the catalog in the doNothing mode to wait for the completion
			actions = ActionManager.getInstance().getAction("doNothing", null, null, catalog.getInternalId(), "doNothing", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			// Third : Once back, call the last page again.
			actions = ActionManager.getInstance().getAction("lastPage", null, getInitiatorObject(), catalog.getInternalId(), "lastPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			
			mainQue.startQueue();
		}
		else if (!catalog.getIsInDiapoMode())
		{
			// Diapo mode is handled above, so this test holds whenever no earlier flag matched.
			// Pages count from zero: with 12 pages the new position is 11, and a count of 0 gives
			// -1.
			int page = catalog.getCatalogInfo().getPagesNr()-1;
			// Written into paramsObject itself, the same map handed to goToPage next, as a decimal
			// string such as "11".
			paramsObject.put("new_position", ""+page);
			
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goToPage", null, null, catalog.getInternalId(), "goToPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			mainQue.startQueue();
		}
	}

	
	
	/**
	 * Empty: all work is handed to the queued actions started in startAction.
	 */
	protected void endAction()
	{
		
	}
}
