package tv.remote.control.sonytv.sony;

/**
 * One entry of the system service's answer, e.g. {"option":"WOL","value":"AA:BB:CC:DD:EE:FF"}.
 */
public class Result {

    private String option;
    private String value;

    public String getOption() {
        return option;
    }

    public String getValue() {
        return value;
    }
}
