/*
 * Shows a native Android alert dialog with up to three buttons on the Unity activity and reports
 * the pressed button back to Unity. Each button dismisses the dialog and sends a code to the
 * object named by the identifier: "0" for the ok label, "1" for cancel and "2" for alt. A label
 * passed as null means that button is absent.
 */
package com.talvavia.ctengine;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertView
{
    public static void showAlertWithId(final String identifier, final String title,
                                       final String message, final String ok, final String cancel, final String alt)
    {
        // Counts the non-null labels; the count chooses between showing nothing, the single-button
        // branch and the multi-button branch.
        int numberOfButtons = 0;
        numberOfButtons += ok != null ? 1 : 0;
        numberOfButtons += cancel != null ? 1 : 0;
        numberOfButtons += alt != null ? 1 : 0;

        // With no labels, no dialog is shown and nothing is sent to Unity.
        if (0 == numberOfButtons) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityBridge.getActivity());
        final AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Back presses and outside touches do not close the dialog, so it ends only through a
        // button, and each button reports a code.
        alertDialog.setCancelable(false);

        if (1 == numberOfButtons) {
            final boolean isOk = ok != null;
            final boolean isAlt = alt != null;
            // Picks the button slot and the reply code from the label that is present, checking
            // ok, then alt, then cancel; for example, when only alt is given the slot is
            // BUTTON_NEGATIVE and the reply is "2".
            final int buttonType = isOk ? DialogInterface.BUTTON_POSITIVE
                : isAlt ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
            String buttonTitle = isOk ? ok : isAlt ? alt : cancel;
            alertDialog.setButton(buttonType, buttonTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        notifyUnity(identifier, isOk ? "0" : isAlt ? "2" : "1");
                    }
                });
        }
        else if (numberOfButtons >= 2) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        notifyUnity(identifier, "0");
                    }
                });

            // The alt button is added only when its label exists.
            if (alt != null) {
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, alt,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            notifyUnity(identifier, "2");
                        }
                    });
            }

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        notifyUnity(identifier, "1");
                    }
                });
        }

        alertDialog.show();
    }

    /**
     * Forwards the reply code to the onNativeAlertMessage handler on the given Unity object.
     */
    private static void notifyUnity(String identifier, String action)
    {
        UnityBridge.sendMessage(identifier, "onNativeAlertMessage", action);
    }
}
