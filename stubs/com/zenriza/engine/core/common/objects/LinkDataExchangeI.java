// Stand-in for the runtime engine's link data: no job uses it.
package com.zenriza.engine.core.common.objects;

public interface LinkDataExchangeI {
}
