// Stand-in for the runtime engine's session variable: no job uses it.
package com.zenriza.engine.core.common.objects2;

public class Variable {
}
