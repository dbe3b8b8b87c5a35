// Stand-in for the runtime engine's session filter: no job sets one.
package com.zenriza.engine.rmi;

public class SessionFilterCriteria {
}
