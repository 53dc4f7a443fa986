package bririria.Models;

public class FingerprintIndex {

    private final Integer index;
    private final Integer workerId;
    private final String workerName;
    private final String finger;

    /**
     * Creates a fingerprint index.
     *
     * @param index Index in card
     * @param workerId ID of worker
     * @param workerName Name of worker
     * @param finger Finger identifier used
     */
    public FingerprintIndex(Integer index, Integer workerId, String workerName, String finger) {
        this.index = index;
        this.workerId = workerId;
        this.workerName = workerName;
        this.finger = finger;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getWorkerId() {
        return workerId;
    }

    public String getFinger() {
        return finger;
    }

    public String getWorkerName() {
        return workerName;
    }

}
