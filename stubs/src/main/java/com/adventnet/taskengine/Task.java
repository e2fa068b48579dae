// Stand-in for the maker's task engine (com.adventnet.taskengine): a job the engine runs at its schedule's times.
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
