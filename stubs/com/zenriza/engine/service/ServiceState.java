// Stand-in for the runtime engine's service states.
package com.zenriza.engine.service;

public enum ServiceState {
    Stopped, Running
}
