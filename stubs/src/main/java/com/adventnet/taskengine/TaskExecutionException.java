// Stand-in for the maker's task engine (com.adventnet.taskengine): thrown by a Task whose run failed.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message) {
        super(message);
    }
}
