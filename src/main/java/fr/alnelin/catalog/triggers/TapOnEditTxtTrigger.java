/*
 * Ties a trigger's action to the "tapOnEditTxt" event of its initiator. activate resolves doAction
 * by reflection and hands it, with this trigger and the initiator, to a new EventHandler.
 * deactivate removes the registration by the same event name, Method and initiator. doAction
 * passes each event's parameter map on to executeAction from AbstractTrigger.
 */
package fr.alnelin.catalog.triggers;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.abstracts.AbstractTrigger;
import fr.alnelin.catalog.eventHandlerPack.EventHandler;
import fr.alnelin.catalog.objects.ActionDescInfo;

import java.lang.reflect.Method;
import java.util.Map;

public class TapOnEditTxtTrigger extends AbstractTrigger{
	
	
	public TapOnEditTxtTrigger(AbstractContainer initiator, ActionDescInfo actionDescInfo, String params)
	{
		super(initiator, actionDescInfo, params);
	}
	
	@Override
	public void activate()
	{
		try 
		{
			Class<TapOnEditTxtTrigger> clazz = TapOnEditTxtTrigger.class;
			Class[] params = new Class[] {Map.class};
			Method doAction = clazz.getDeclaredMethod("doAction", params);
			
			new EventHandler("tapOnEditTxt", doAction, this, initiatorObj, true, 0, 0, 350); 
			 
		} catch (SecurityException e)
		{
		
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
		
			e.printStackTrace();
		}
	}
	
	@Override
	public void deactivate()
	{
		try 
		{
			Class<TapOnEditTxtTrigger> clazz = TapOnEditTxtTrigger.class;
			Class[] params = new Class[] {Map.class};
			// The Method is resolved again here rather than kept from activate; if the lookup
			// fails, the exception is only printed and removeHandler is never called, so the
			// handler stays registered.
			Method doAction = clazz.getDeclaredMethod("doAction", params);
			
			EventHandler.removeHandler("tapOnEditTxt", doAction,initiatorObj , null);
			 
		} catch (SecurityException e)
		{
		
			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{
		
			e.printStackTrace();
		}
	}
	
	
	// called by Event handler
	public void doAction(Map<String,String> eventParams)
	{
		executeAction(eventParams);
	}
}
