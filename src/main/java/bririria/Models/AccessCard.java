package bririria.Models;

/**
 * Read-only link between a card and a worker. All fields are set once in the constructor and never
 * change afterwards.
 */
public class AccessCard {
    private final int cardId;               // cartela acces
    private final int workerId;
    private final String workerName;            // angajat
    private final String cardNumber;          // numar CARD
    /**
    * Creates an access card.
    * @param cardId card id
    * @param workerId worker id
    * @param workerName worker name
    * @param cardNumber card number
    */
    public  AccessCard(int cardId, int workerId, String workerName, String cardNumber) {
        this.cardId = cardId;
        this.workerId = workerId;
        this.cardNumber = cardNumber;
        this.workerName = workerName;
    }

    public int getCardId() {
        return cardId;
    }

    public int getWorkerId() {
        return workerId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getWorkerName() {
        return workerName;
    }

}
