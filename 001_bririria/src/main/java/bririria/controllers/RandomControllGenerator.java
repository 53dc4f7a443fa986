package bririria.controllers;

public class RandomControllGenerator {

    public RandomControllGenerator(int activeWorkers, int yellowPercent, int redPercent) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void clear_counters() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public int get_state(int level) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
