// Stand-in for the runtime engine's action data: no job uses it.
package com.zenriza.engine.core.common.objects2;

public interface IActionDataExchange {
}
