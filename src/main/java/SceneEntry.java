/** A script variable: declared by script command 7, set by 8, tested by 9, saved with the role. */
public class SceneEntry {
    public String name;
    public int value;
}
