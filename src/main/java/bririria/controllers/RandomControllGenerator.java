package bririria.controllers;

import bririria.Models.RandomList;

/**
 * Random personnel control of one worker group and direction: one quota list per colour over the
 * group's active workers.
 */
public class RandomControllGenerator {

    private final RandomList yellow;
    private final RandomList red;

    public RandomControllGenerator(int activeWorkers, int yellowPercent, int redPercent) {
        yellow = new RandomList(activeWorkers, yellowPercent);
        red = new RandomList(activeWorkers, redPercent);
    }

    public void clear_counters() {
        yellow.reset_counters();
        red.reset_counters();
    }

    /**
     * Both lists count every worker checked.
     * @return 2 when the red list stops the worker, else 1 when the yellow one does, else 0
     */
    public int get_state(int level) {
        int redState = red.get_worker_state(level);
        int yellowState = yellow.get_worker_state(level);
        if (redState == 1) {
            return 2;
        }
        return (yellowState == 1) ? 1 : 0;
    }
}
