/*
 * EventBus message whose type selects the handling in BaseActivity; attr holds an optional payload
 * of any type.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

public class ClassEvent {
    public enum EventType {
        SWITCH_LANG
    }

    public EventType type;
    public Object attr;

    public ClassEvent(EventType type) {
        this.type = type;
    }
}
