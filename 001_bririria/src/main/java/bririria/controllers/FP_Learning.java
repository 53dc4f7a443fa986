package bririria.controllers;

import bririria.Models.Terminal;

public class FP_Learning {

    public FP_Learning(Terminal terminal) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String start_learning() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String generate_template(Integer position) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void clear_learn_mode() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
