package terminalsync;

public class TerminalSync {

    public static void main(String[] args) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
