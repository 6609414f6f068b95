/*
 * Shows a centred, non-cancelable dialog with a title, a message and two buttons from the
 * dialog_yes_no layout. The caller passes all four texts to the constructor and then attaches the
 * button actions with the two setters. Because the dialog cannot be cancelled, those listeners
 * must dismiss it themselves.
 */
package com.app.rflSmart;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogYesNo extends Dialog
{
	private static final String TAG = "DialogYesNo";
	Button buttonYes;
	Button buttonNo;
	private Context context;
	
	public DialogYesNo(Context context, String titleContent, String messageContent, String buttonTextYes, String buttonTextNo) {
		super(context);
		this.context = context;
		setContentView(R.layout.dialog_yes_no);
		// Full width and content height, with a transparent window background so only the layout's
		// own background shows.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);

		TextView textTitle = (TextView) findViewById(R.id.textTitleContent);
		TextView textMessage = (TextView) findViewById(R.id.textMessageContent);
		buttonYes = (Button) findViewById(R.id.buttonYes);
		buttonNo = (Button) findViewById(R.id.buttonNo);

		textTitle.setText(titleContent);
		textMessage.setText(messageContent);
		buttonYes.setText(buttonTextYes);
		buttonNo.setText(buttonTextNo);
		
		// The back key and outside touches will not close it.
		this.setCancelable(false);
	}
	
	/**
	 * Replaces any listener set earlier on the yes button.
	 */
	public void setYesClickListener(View.OnClickListener clickListener){
		buttonYes.setOnClickListener(clickListener);
	}
	
	public void setNoClickListener(View.OnClickListener clickListener){
		buttonNo.setOnClickListener(clickListener);
	}
}
