// Stand-in for the runtime engine's record writer: no job uses its members.
package com.zenriza.engine.userLog;

public interface IRecordWriter {
}
