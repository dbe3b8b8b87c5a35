// Stand-in for the runtime engine's loaded delivery: no job uses it.
package com.zenriza.engine.main.repository;

public interface IMemoryDelivery {
}
