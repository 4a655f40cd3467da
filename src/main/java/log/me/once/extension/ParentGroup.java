package log.me.once.extension;

/**
* Common type for {@link Group} and {@link Site} entries held in the same lists.
*/

public interface ParentGroup {}
