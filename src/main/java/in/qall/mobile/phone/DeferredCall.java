/*
 * Wraps one of two static calls as a Runnable, chosen by kind: 0 claims a held callback, and any
 * other value ends an unanswered test call on the target.
 */
package in.qall.mobile.phone;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredCall(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CallbackClaims.claimHeld((CallbackClaims.Held) target);
                return;
            default:
                PhoneManager.endUnansweredTestCall((PhoneManager.TestCall) target);
                return;
        }
    }
}
