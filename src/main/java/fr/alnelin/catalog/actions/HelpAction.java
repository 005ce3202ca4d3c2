/*
 * Opens the CatalogHelp screen unless the Catalog must first leave search, the A–Z index or the
 * summary. The checks run in that order and the first match replaces opening help, either queuing
 * goBackFromSearch or goToSummary on a new QueueHandler or just hiding the index panel; only when
 * none applies is an Intent started. Unlike the page actions, the 3D, zoom, diapo and favorites
 * flags are not checked here.
 */
package fr.alnelin.catalog.actions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fr.alnelin.R;
import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.QueueHandler;
import fr.alnelin.catalog.managers.FileManager;
import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalogs.CatalogHelp;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HelpAction extends AbstractAction
{
	/**
	 * TAG id used for logcat displays.
	 */
	final private static String TAG = "HelpAction";
	
	public HelpAction ( AbstractContainer callerObject , 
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
		// Throws ClassCastException unless the target is a Catalog.
		Catalog catalog = (Catalog) getTargetObject();
		
		if ( catalog.getIsInSearch())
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
			// Cleared before the view test, so both inner paths leave index mode.
			catalog.setIsInIndexAZ(false);

			// The catalog's context must be an Activity; a visible fl_index panel is only hidden
			// and nothing is queued.
			if(((Activity)catalog.getContext()).findViewById(R.id.fl_index).getVisibility() == View.VISIBLE)
			{
				((Activity)catalog.getContext()).findViewById(R.id.fl_index).setVisibility(View.GONE);
				//Download the page if we're using downloadAll option
				if("y".equals(catalog.getCatalogInfo().getDwndAll()))
				{
					// Folder is the external files directory, a slash and the catalog description;
					// the result of mkdirs is not checked.
					File tempDir = new File(catalog.getContext().getExternalFilesDir(null)+"/"+catalog.getCatalogInfo().getCatalogDesc());
					tempDir.mkdirs();
						
					FileManager.verifyCurrentPage(tempDir.getPath(), catalog.getCurrentPage(), catalog.getCatalogInfo().getDwndAll());
				}
	
			}
			else
			{
				// Go back to the catalog mode
				QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
				List<AbstractAction> actions = ActionManager.getInstance().getAction("goBackFromSearch", null, null, catalog.getInternalId(), "goBackFromSearch", false,paramsObject);
				for ( AbstractAction abstractAction : actions )
				{
					mainQue.addItemToQueue(abstractAction);
				}

				mainQue.startQueue();
			}
		}
		else if ( catalog.getIsInSummary() )
		{
			// Here summary is checked after search and index, the reverse of the page actions.
			QueueHandler mainQue = QueueHandler.addQueue(null, false, null, null, false);
			List<AbstractAction> actions = ActionManager.getInstance().getAction("goToSummary", null, null, catalog.getInternalId(), "goToSummary", false,paramsObject);
			for ( AbstractAction abstractAction : actions )
			{
				mainQue.addItemToQueue(abstractAction);
			}

			mainQue.startQueue();
		}
		else
		{
			// An explicit Intent naming CatalogHelp, started from the catalog's own context; no
			// flags are changed before it.
			Intent intent = new Intent(catalog.getContext(), CatalogHelp.class);
	    	catalog.getContext().startActivity(intent);	    	
		}
	}

	
	
	/**
	 * Empty: nothing follows startAction here.
	 */
	protected void endAction()
	{
		
	}
}
