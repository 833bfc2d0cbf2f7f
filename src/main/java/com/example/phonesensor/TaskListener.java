/*
 * Callback that receives a Result when a task finishes.
 */
package com.example.phonesensor;

/**
 * 任务监听器，在任务完成的时候调用.
 */
public interface TaskListener {
    void onTaskCompleted(Result result);
}
