/*
 * Holds a quest's number, title and description, set once in the constructor and only read back by
 * the getters, which do no checks on null or empty text.
 */
package unnamed;

public final class Quest {
    private int id;
    private String title;
    private String description;

    public Quest(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public final int getId() {
        return this.id;
    }

    /**
     * The same number as getId.
     */
    public final int getType() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }
}
