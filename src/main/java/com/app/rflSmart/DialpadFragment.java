/*
 * Builds the dialpad page. Every key, delete and call button routes to onClick, which edits the
 * typed number, clears the shown rate and asks for a fresh one through CheckRatesHTTPTask. Call
 * hands a non-empty number to the host activity, which must implement OnCallRequestListener or the
 * cast fails.
 */
package com.app.rflSmart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dialpad page: its keys type a number, whose rate is asked of the rates endpoint, and Call
 * places it through the host activity's OnCallRequestListener.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_pound};
    /**
     * Captures the text after "rate=" up to a comma or whitespace; in "dest=44,rate=0.05 USD" it
     * captures 0.05.
     */
    private static final Pattern RATE = Pattern.compile("rate=([^,\\s]+)");

    private TextView number, rate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        number = (TextView) view.findViewById(R.id.dialpad_number);
        rate = (TextView) view.findViewById(R.id.dialpad_rate);
        for (int key : KEYS)
            view.findViewById(key).setOnClickListener(this);
        view.findViewById(R.id.dialpad_delete).setOnClickListener(this);
        view.findViewById(R.id.dialpad_call).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String typed = number.getText().toString();
        if (v.getId() == R.id.dialpad_call) {
            if (!typed.isEmpty())
                ((OnCallRequestListener) getActivity()).onCallRequest(typed);
            return;
        }
        if (v.getId() == R.id.dialpad_delete)
            typed = typed.isEmpty() ? typed : typed.substring(0, typed.length() - 1);
        else
            typed += ((TextView) v).getText();
        number.setText(typed);
        rate.setText("");
        if (!typed.isEmpty())
            checkRate(typed);
    }

    /** Asks the rate of typed; the answer shows only while typed is still the number. */
    private void checkRate(final String typed) {
        CheckRatesHTTPTask.executeTask(getActivity(), new CheckRatesHTTPTask.GetRateCallback() {
            public void onPostExecute(boolean error, String response) {
                // Answers can return out of order or after the fragment is detached. An answer for
                // "12" is dropped once "123" has been typed.
                if (!isAdded() || !typed.equals(number.getText().toString()))
                    return;
                if (error) {
                    rate.setText(R.string.rate_error);
                    return;
                }
                Matcher matcher = RATE.matcher(response);
                // Falls back to the no-rate text when the answer holds no "rate=" field.
                rate.setText(matcher.find() ? getString(R.string.rate, matcher.group(1)) : getString(R.string.no_rate));
            }
        }, typed);
    }
}
