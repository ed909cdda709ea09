package c1;

/**
 * The app's own code, which the shrinker outlined into c1.c_2.i(); it stands for no library member.
 * Its callers are the buttons that leave the end-to-end encryption password prompt without setting
 * a password: "Keep current password" (DialogActionListener2 action 1) and the receiver's "Quit" of
 * dialogs 1030/1031 (ConfirmClickListener2 action 1, AlertDialogAction action 3). Like cancelling
 * dialog 1030, it drops the new password that is pending.
 */
public final class c_2 {
    public static void i() {
        crypto.EncryptionKeys.unsetNewEncryptionPassword();
    }
}
