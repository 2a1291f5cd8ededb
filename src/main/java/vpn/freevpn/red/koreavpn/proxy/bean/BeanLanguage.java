/*
 * Plain holder for one language choice: its key, display name and a selected flag.
 */
package vpn.freevpn.red.koreavpn.proxy.bean;

/**
 * 语言包中的一种语言
 */
public class BeanLanguage {
    private String key;
    private String name;
    private boolean selected;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
