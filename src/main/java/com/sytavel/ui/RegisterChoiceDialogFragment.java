package com.sytavel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.sytavel.R;

/**
 * Offers two choices and reports 1 or 2 to the host activity through onChoice, then dismisses
 * itself.
 */
public class RegisterChoiceDialogFragment extends DialogFragment {
    public interface RegisterChoiceDialogListener {
        void onChoice(int choice);
    }

    // Use this instance of the interface to deliver action events
    private RegisterChoiceDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the DialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RegisterChoiceDialogListener so we can send events to the host
            mListener = (RegisterChoiceDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement RegisterChoiceDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_register_choice, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Touching outside dismisses the dialog without calling onChoice, so the host may receive
        // no choice at all.
        dialog.setCanceledOnTouchOutside(true);

        view.findViewById(R.id.choice1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is called before dismissal. mListener is set because onAttach runs
                // before the dialog is created.
                mListener.onChoice(1);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.choice2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onChoice(2);
                dialog.dismiss();
            }
        });


        return dialog;
    }
}
