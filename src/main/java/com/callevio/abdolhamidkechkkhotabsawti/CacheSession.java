package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * Placeholder type of the activities' unused cache session fields.
 */
class CacheSession {
}
