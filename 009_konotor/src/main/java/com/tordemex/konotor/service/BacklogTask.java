package com.tordemex.konotor.service;

/**
 * A retry job built from one backlog entry by BacklogTaskFactory. execute() runs on the backlog
 * service's worker thread and removes the entry itself once the job has succeeded.
 */
public interface BacklogTask {

    void execute();
}
