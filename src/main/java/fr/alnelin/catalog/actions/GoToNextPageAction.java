/*
 * Advances a Catalog by one page, or first leaves the special mode it is in. startAction checks
 * the mode flags in a fixed order, acts on the first that is set, and in each branch fills a new
 * QueueHandler with the actions ActionManager returns for named steps before starting it. 3D and
 * zoom are left, followed by doNothing and a re-issued nextPage; diapo mode and the favorites list
 * step with nextPager instead; summary, search and the A–Z index are left without moving the page.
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

public class GoToNextPageAction extends AbstractAction
{
	/**
	 * TAG id used for logcat displays.
	 */
	final private static String TAG = "GoToNextPageAction";
	
	/**
	 * Arguments pass unchanged to AbstractAction; startAction later casts targetObject to Catalog
	 * and hands paramsObject to every queued step.
	 */
	public GoToNextPageAction ( AbstractContainer callerObject , 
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
		// The target must be a Catalog or this cast throws ClassCastException.
		Catalog catalog = (Catalog) getTargetObject();

		// Only the first true flag is acted on, in this order: 3D, zoom, summary, search, index,
		// diapo, favorites.
		if ( catalog.getIsIn3DMode() )
		{
			// A new queue per branch; steps are appended in run order and startQueue comes after
			// the last append.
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

			// Third : Once the flip finished, call the next page again.
			actions = ActionManager.getInstance().getAction("nextPage", null, getInitiatorObject(), catalog.getInternalId(), "nextPage", false,paramsObject);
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

			// Third : Once the zoom ended, call the next page again.
			actions = ActionManager.getInstance().getAction("nextPage", null, getInitiatorObject(), catalog.getInternalId(), "nextPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}
		else if ( catalog.getIsInSummary() )
		{
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
			// Summary takes precedence over search and index: only goToSummary is queued and no
			// page step follows.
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
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, catalog.getInternalId(), "goBackFromSearch", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			mainQue.startQueue();
		}
		else if ( catalog.getIsInIndexAZ())
		{
			// Cleared up front, so the catalog leaves index mode whichever inner path runs.
			catalog.setIsInIndexAZ(false);
			// Requires the catalog context to be an Activity; a visible fl_index panel is just
			// hidden here and no action is queued.
			if(((Activity)catalog.getContext()).findViewById(R.id.fl_index).getVisibility() == View.VISIBLE)
			{
				((Activity)catalog.getContext()).findViewById(R.id.fl_index).setVisibility(View.GONE);
				//Download the page if we're using downloadAll option
				if("y".equals(catalog.getCatalogInfo().getDwndAll()))
				{
					// The folder path is the external files directory, a slash and the catalog
					// description; the result of mkdirs is ignored, so an existing folder does not
					// stop verifyCurrentPage.
					File tempDir = new File(catalog.getContext().getExternalFilesDir(null)+"/"+catalog.getCatalogInfo().getCatalogDesc());
					tempDir.mkdirs();
						
					FileManager.verifyCurrentPage(tempDir.getPath(), catalog.getCurrentPage(), catalog.getCatalogInfo().getDwndAll());
				}
			}
			else
			{
				// Go back to the catalog mode
				QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
				// Panel already hidden: the index is left with the same goBackFromSearch step that
				// search mode uses.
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

			// In diapo mode the pager steps directly, with no leave or wait step first.
			List<AbstractAction> actions = ActionManager.getInstance().getAction("nextPager", null, null, catalog.getInternalId(), "nextPager", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			
			mainQue.startQueue();
		}
		else if ( catalog.getIsInFavoritesList())
		{
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);

			// The favorites list uses the same nextPager step as diapo mode.
			List<AbstractAction> actions = ActionManager.getInstance().getAction("nextPager", null, null, catalog.getInternalId(), "nextPager", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			
			mainQue.startQueue();
		}
		else if ( !catalog.getIsInDiapoMode() )
		{
			// Diapo mode is handled above, so this holds whenever no earlier flag matched; the
			// plain view gets a single nextPage with a null initiator.
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);

			List<AbstractAction> actions = ActionManager.getInstance().getAction("nextPage", null, null, catalog.getInternalId(), "nextPage", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}
			
			mainQue.startQueue();
		}
	}

	
	
	/**
	 * Empty: the queued actions carry all the work.
	 */
	protected void endAction()
	{
		
	}
}
