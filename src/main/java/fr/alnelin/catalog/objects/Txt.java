package fr.alnelin.catalog.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import fr.alnelin.catalog.abstracts.AbstractContainer;
import fr.alnelin.catalog.eventHandlerPack.EventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * A text (child 0 a TextView) or an edit field (child 0 an EditText). The edit field fires
 * "tapOnEditTxt" with the typed text when its search key is hit, or with keycodeBack when the back
 * key leaves it; the text last searched is its actual content.
 */
public class Txt extends AbstractContainer {

	private String editTextActualContent = "";

	public Txt(Context context, boolean editable) {
		super(context);
		TextView textView;
		if (editable) {
			EditText editText = new EditText(context) {
				@Override
				public boolean onKeyPreIme(int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						fireTapOnEditTxt("keycodeBack", "true");
					}
					return super.onKeyPreIme(keyCode, event);
				}
			};
			editText.setSingleLine();
			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					}
					editTextActualContent = v.getText().toString();
					fireTapOnEditTxt("text", editTextActualContent);
					return true;
				}
			});
			textView = editText;
			textView.setBackgroundColor(Color.WHITE);
		} else {
			textView = new TextView(context);
			textView.setTextColor(Color.WHITE);
			textView.setSingleLine();
		}
		textView.setGravity(Gravity.CENTER_VERTICAL);
		addView(textView);
	}

	private void fireTapOnEditTxt(String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		EventHandler.fire("tapOnEditTxt", this, params);
	}

	public TextView getTextView() {
		return (TextView) getChildAt(0);
	}

	public String getEditTextActualContent() {
		return editTextActualContent;
	}
}
