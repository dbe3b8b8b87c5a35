// Stand-in for the runtime engine's user roles.
package com.zenriza.engine.core.security;

public enum Role {
    Admin, Monitor, ExecuteAPI, View
}
