package fr.alnelin.catalog.abstracts;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fr.alnelin.catalog.actions.ActionManager;
import fr.alnelin.catalog.eventHandlerPack.EventHandler;
import fr.alnelin.catalog.managers.ScopingManager;
import fr.alnelin.catalog.objects.ActionDescInfo;
import fr.alnelin.catalog.triggers.SingleTapTrigger;
import fr.alnelin.catalog.triggers.TapOnEditTxtTrigger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A view group placed by the catalog engine: it sits at its own position and size inside its
 * parent object, both given as pixels or as a percentage ("50%") of the parent size. Its
 * AbstractContainer children are laid out at their positions; other views keep the bounds they
 * were laid out with, or fill the container when they have none.
 */
public abstract class AbstractContainer extends ViewGroup {

	private String internalId;
	private float xPos, yPos, objectWidth, objectHeight;
	private int parentWidth, parentHeight;
	private AbstractContainer parentObject;
	public Vector<AbstractContainer> items = new Vector<AbstractContainer>(0);

	private float downX, downY;
	private long downTime;

	public AbstractContainer(Context context) {
		super(context);
	}

	public String getInternalId() {
		return internalId;
	}

	/** The id under which the object is found through ScopingManager. */
	public void setInternalId(String internalId) {
		this.internalId = internalId;
		ScopingManager.getInstance().addObject(internalId, this);
	}

	public void setParentSize(int width, int height) {
		parentWidth = width;
		parentHeight = height;
	}

	private static float toPixels(String value, int parentSize) {
		value = value.trim();
		if (value.endsWith("%")) {
			return Float.parseFloat(value.substring(0, value.length() - 1)) * parentSize / 100f;
		}
		return Float.parseFloat(value);
	}

	public void setXPos(String x) {
		xPos = toPixels(x, parentWidth);
	}

	public void setYPos(String y) {
		yPos = toPixels(y, parentHeight);
	}

	public void setObjectSize(String width, String height) {
		objectWidth = toPixels(width, parentWidth);
		objectHeight = toPixels(height, parentHeight);
	}

	public float getXPos() {
		return xPos;
	}

	public float getYPos() {
		return yPos;
	}

	public float getObjectWidth() {
		return objectWidth;
	}

	public float getObjectHeight() {
		return objectHeight;
	}

	public AbstractContainer getParentObject() {
		return parentObject;
	}

	public void addChild(AbstractContainer child) {
		child.parentObject = this;
		items.add(child);
		addView(child);
	}

	public void addChildWithParentDim(AbstractContainer child, float parentWidth, float parentHeight) {
		child.setParentSize((int) parentWidth, (int) parentHeight);
		addChild(child);
	}

	/**
	 * "id:name" binds the triggers and actions described under that name (ActionManager): each
	 * description gets its trigger on this object, activated at once.
	 */
	public void setActionString(String actionString) {
		if (actionString == null || !actionString.startsWith("id:")) {
			return;
		}
		List<ActionDescInfo> descs = ActionManager.getInstance().getActionDescs(actionString.substring(3));
		for (ActionDescInfo desc : descs) {
			AbstractTrigger trigger;
			if ("tapOnEditTxt".equals(desc.getTriggerType())) {
				trigger = new TapOnEditTxtTrigger(this, desc, desc.getParams());
			} else {
				trigger = new SingleTapTrigger(this, desc, desc.getParams());
			}
			trigger.activate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = objectWidth > 0 ? (int) objectWidth : MeasureSpec.getSize(widthMeasureSpec);
		int height = objectHeight > 0 ? (int) objectHeight : MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w, h;
			if (child instanceof AbstractContainer) {
				w = (int) ((AbstractContainer) child).objectWidth;
				h = (int) ((AbstractContainer) child).objectHeight;
			} else if (child.getRight() > child.getLeft()) {
				w = child.getWidth();
				h = child.getHeight();
			} else {
				w = width;
				h = height;
			}
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AbstractContainer) {
				AbstractContainer c = (AbstractContainer) child;
				child.layout((int) c.xPos, (int) c.yPos, (int) (c.xPos + c.objectWidth), (int) (c.yPos + c.objectHeight));
			} else if (child.getRight() > child.getLeft()) {
				child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			} else {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}

	/**
	 * A press released within the time its singleTap handler allows fires "singleTap" with the
	 * point in this object's content coordinates (startPointX, startPointY).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume = EventHandler.consumes("singleTap", this);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downTime = event.getEventTime();
			break;
		case MotionEvent.ACTION_UP:
			if (consume && event.getEventTime() - downTime <= EventHandler.maxDuration("singleTap", this)) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("startPointX", "" + (downX + getScrollX()));
				params.put("startPointY", "" + (downY + getScrollY()));
				EventHandler.fire("singleTap", this, params);
			}
			break;
		}
		return consume;
	}
}
