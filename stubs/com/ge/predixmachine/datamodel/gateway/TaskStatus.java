/*
 * Stand-in for the device runtime's TaskStatus data model, which no registry serves: the values the commands use.
 */
package com.ge.predixmachine.datamodel.gateway;

/**
 * The outcome of a command.
 */
public enum TaskStatus {
	SUCCESS, FAILURE
}
