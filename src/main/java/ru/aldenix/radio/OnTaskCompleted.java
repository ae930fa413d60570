package ru.aldenix.radio;

/**
 * Receives the body that GetDataAsync fetched (null on failure) with the tag given to it.
 */
public interface OnTaskCompleted {
    /**
     * Called once per task. The tag names the request this result answers.
     */
    void taskCompleted(String result, String tag);
}
