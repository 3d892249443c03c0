/*
 * Builds the SDK's player dialogs (protocol, ID card, phone link, gift code and closing notice)
 * and reports the answer through IDialogResultListener. Each public method passes a DialogCreator
 * to show, which shows a CommonDialogFragment that calls the creator when it needs its dialog.
 * Input dialogs use submitDialog, whose confirm button checks the input without closing the
 * dialog. The server-backed dialogs go through showServerInput, which sends the text via
 * WrapHttpsHelper and closes only on an answer. Answers are plain strings such as "agree", "false"
 * or a birth date.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.base.LoaclUserManager;
import com.galnotra.sdk.uni.inde.network.WrapHttpsHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The SDK's dialogs, each in a DialogFragment; callable from any thread, they show on the main
 * thread and answer there.
 */
public class DialogFragmentHelper {
    /**
     * Created on the main looper, so everything posted here runs on the main thread no matter
     * which thread calls into this class.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Builds the dialog of one fragment when the fragment asks for it.
     */
    interface DialogCreator {
        Dialog create(Activity activity, DialogFragment fragment);
    }

    public static class CommonDialogFragment extends DialogFragment {
        /**
         * show sets these fields before showing the fragment, so they are ready when the fragment
         * asks for its dialog.
         */
        private DialogCreator mCreator;
        private Runnable mOnCancel;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mCreator.create(getActivity(), this);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // onCancel fires for the back key or an outside touch on a cancelable fragment, not
            // for button clicks that dismiss the dialog, so mOnCancel runs at most once per close.
            super.onCancel(dialog);
            if (mOnCancel != null) {
                mOnCancel.run();
            }
        }
    }

    /**
     * The user agreement and privacy policy; answers "agree" or "disagree".
     */
    public static void showProcol(FragmentManager fragmentManager, final IDialogResultListener<String> listener) {
        // Not cancelable, so the player must tap one of the two buttons. Each button answers, and
        // then the dialog closes by AlertDialog's default behaviour.
        show(fragmentManager, "protocol", false, null, new DialogCreator() {
            @Override
            public Dialog create(Activity activity, DialogFragment fragment) {
                return new AlertDialog.Builder(activity)
                        .setTitle(R.string.lilith_uni_inde_sdk_protocol_title)
                        .setMessage(R.string.lilith_uni_inde_sdk_protocol_text)
                        .setPositiveButton(R.string.lilith_uni_inde_sdk_protocol_agree, answer(listener, "agree"))
                        .setNegativeButton(R.string.lilith_uni_inde_sdk_protocol_disagree, answer(listener, "disagree"))
                        .create();
            }
        });
    }

    /**
     * Name and 18-character ID number; stores the birth date from the number and answers it.
     */
    public static void showUserIDCard(FragmentManager fragmentManager, final IDialogResultListener<String> listener) {
        show(fragmentManager, "id_card", false, null, new DialogCreator() {
            @Override
            public Dialog create(final Activity activity, final DialogFragment fragment) {
                // Two single-line fields stacked vertically. The dialog has no cancel button and
                // cannot be cancelled, so it closes only after valid input.
                final EditText name = field(activity, R.string.lilith_uni_inde_sdk_id_card_name_hint);
                final EditText idNumber = field(activity, R.string.lilith_uni_inde_sdk_id_card_number_hint);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(name);
                layout.addView(idNumber);
                return submitDialog(activity, R.string.lilith_uni_inde_sdk_id_card_title, layout, null, new Runnable() {
                    @Override
                    public void run() {
                        // The checks run in order and stop at the first failure, marking that
                        // field with an error while the dialog stays open.
                        if (TextUtils.isEmpty(name.getText().toString().trim())) {
                            name.setError(activity.getString(R.string.lilith_uni_inde_sdk_id_card_empty));
                            return;
                        }
                        String born = birthDate(idNumber.getText().toString().trim());
                        if (born == null) {
                            idNumber.setError(activity.getString(R.string.lilith_uni_inde_sdk_id_card_invalid));
                            return;
                        }
                        // The birth date is saved to LoaclUser before the answer, so listeners can
                        // already read it through getBornYear.
                        LoaclUserManager.getLoaclUserInstance(activity).setBornYear(born);
                        fragment.dismiss();
                        listener.onDataResult(born);
                    }
                });
            }
        });
    }

    /**
     * A phone number, linked by the server; answers the server's answer, or "false" when
     * cancelled.
     */
    public static void showLinkPhoneDialog(FragmentManager fragmentManager, final IDialogResultListener<String> listener,
                                           boolean cancelable) {
        // The phone input type asks for a phone keyboard. Apart from that, only the server call
        // differs from the gift code dialog.
        showServerInput(fragmentManager, "link_phone", cancelable, R.string.lilith_uni_inde_sdk_link_phone_title,
                R.string.lilith_uni_inde_sdk_link_phone_hint, InputType.TYPE_CLASS_PHONE, listener, new ServerCall() {
                    @Override
                    public void send(String input, IDialogResultListener<String> answer) {
                        WrapHttpsHelper.getInstance().linkPhone(input, answer);
                    }
                });
    }

    /**
     * A gift code, redeemed by the server; answers the server's answer, or "false" when cancelled.
     */
    public static void showCdkeyDialog(FragmentManager fragmentManager, final IDialogResultListener<String> listener,
                                       boolean cancelable) {
        showServerInput(fragmentManager, "cdkey", cancelable, R.string.lilith_uni_inde_sdk_cdkey_title,
                R.string.lilith_uni_inde_sdk_cdkey_hint, InputType.TYPE_CLASS_TEXT, listener, new ServerCall() {
                    @Override
                    public void send(String input, IDialogResultListener<String> answer) {
                        WrapHttpsHelper.getInstance().redeemGiftCode(input, answer);
                    }
                });
    }

    /**
     * Tells the player the game will close; its one button answers "closeGame".
     */
    public static void showIllegalUser(FragmentManager fragmentManager, final IDialogResultListener<String> listener) {
        show(fragmentManager, "illegal_user", false, null, new DialogCreator() {
            @Override
            public Dialog create(Activity activity, DialogFragment fragment) {
                return new AlertDialog.Builder(activity)
                        .setMessage(R.string.lilith_uni_inde_sdk_illegal_user)
                        .setPositiveButton(R.string.lilith_uni_inde_sdk_close_game, answer(listener, "closeGame"))
                        .create();
            }
        });
    }

    /**
     * yyyyMMdd from characters 7 to 14 of an 18-character ID number, or null when they are no
     * real date.
     */
    static String birthDate(String idNumber) {
        // Any other length is rejected before parsing, so a 15-character number gives null.
        if (idNumber.length() != 18) {
            return null;
        }
        String born = idNumber.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects impossible dates; for example, "20000230" fails instead of
        // rolling over to 1 March.
        format.setLenient(false);
        try {
            format.parse(born);
            // The regex also requires all eight characters to be digits, which parse alone does
            // not guarantee.
            return born.matches("\\d{8}") ? born : null;
        } catch (ParseException e) {
            return null;
        }
    }

    interface ServerCall {
        void send(String input, IDialogResultListener<String> answer);
    }

    private static void showServerInput(FragmentManager fragmentManager, String tag, boolean cancelable,
                                        final int title, final int hint, final int inputType,
                                        final IDialogResultListener<String> listener, final ServerCall call) {
        // One runnable serves both the cancel button and a back-key cancel, answering "false"
        // either way.
        final Runnable cancelled = new Runnable() {
            @Override
            public void run() {
                listener.onDataResult("false");
            }
        };
        show(fragmentManager, tag, cancelable, cancelled, new DialogCreator() {
            @Override
            public Dialog create(final Activity activity, final DialogFragment fragment) {
                final EditText input = field(activity, hint);
                input.setInputType(inputType);
                return submitDialog(activity, title, input, cancelled, new Runnable() {
                    @Override
                    public void run() {
                        String text = input.getText().toString().trim();
                        if (TextUtils.isEmpty(text)) {
                            input.setError(activity.getString(R.string.lilith_uni_inde_sdk_input_empty));
                            return;
                        }
                        // The server's answer may arrive off the main thread, so it is posted back
                        // before the views are touched.
                        call.send(text, new IDialogResultListener<String>() {
                            @Override
                            public void onDataResult(final String answer) {
                                MAIN_HANDLER.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null answer counts as a network failure: the error
                                        // shows on the field and the dialog stays open for another
                                        // try. Any non-null answer closes the dialog and is passed
                                        // on unchanged.
                                        if (answer == null) {
                                            input.setError(activity.getString(R.string.lilith_uni_inde_sdk_network_error));
                                            return;
                                        }
                                        fragment.dismiss();
                                        listener.onDataResult(answer);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private static EditText field(Activity activity, int hint) {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setSingleLine(true);
        return editText;
    }

    /**
     * A dialog whose confirm button runs submit and stays open until submit dismisses it; its
     * cancel button, shown only with cancelled, runs it.
     */
    private static Dialog submitDialog(Activity activity, int title, View content, final Runnable cancelled,
                                       final Runnable submit) {
        // The positive button's null listener is replaced in onShow. Setting it there bypasses
        // AlertDialog's auto-dismiss, so a failed check leaves the dialog open.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(R.string.lilith_uni_sdk_text_confirm, null);
        if (cancelled != null) {
            builder.setNegativeButton(R.string.lilith_uni_sdk_text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The negative button dismisses the dialog rather than cancelling it, so the
                    // fragment's onCancel does not run cancelled a second time.
                    cancelled.run();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog is shown, which is why the override
        // happens in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit.run();
                    }
                });
            }
        });
        return dialog;
    }

    private static DialogInterface.OnClickListener answer(final IDialogResultListener<String> listener, final String result) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The AlertDialog closes itself after this answer, as buttons set on the builder
                // do.
                listener.onDataResult(result);
            }
        };
    }

    private static void show(final FragmentManager fragmentManager, final String tag, final boolean cancelable,
                             final Runnable onCancel, final DialogCreator creator) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // A new fragment is made on every call, and the tag only labels it in the
                // FragmentManager, so each call adds its own fragment.
                CommonDialogFragment fragment = new CommonDialogFragment();
                fragment.mCreator = creator;
                fragment.mOnCancel = onCancel;
                // The fragment's cancelable flag controls whether back-key and outside-touch
                // cancelling of its dialog are allowed.
                fragment.setCancelable(cancelable);
                fragment.show(fragmentManager, tag);
            }
        });
    }
}
