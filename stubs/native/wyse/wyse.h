/*
 * Stand-in for the app's native engine (library "wyse"): what the Jingle client (jingle.c) and
 * the virtual channels (channels.c) share.
 */
#ifndef WYSE_H
#define WYSE_H

#include "standin.h"

#pragma GCC visibility push(hidden)

/*
 * Opens the companion channel to the computer uri and runs the pending file operation of the
 * FileSystem kept by registerFileSystem, as a channel coming up does; NULL closes the channel.
 */
void wyse_channel_open(JNIEnv *env, const char *uri);

#pragma GCC visibility pop

#endif
