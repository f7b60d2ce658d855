/*
 * A plain mutable bean: code, id, type, menu prompt and note are strings that stay null until set,
 * and nothing checks what is stored.
 */
package oracle.rat.tfa.tnt.provision;

/**
 * A provisioned application of a system, as shown in its menu.
 **/

public class Application {

    private String code;

    private String id;

    private String type;

    private String menuPrompt;

    private String note;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMenuPrompt() {
        return menuPrompt;
    }

    public void setMenuPrompt(String menuPrompt) {
        this.menuPrompt = menuPrompt;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
