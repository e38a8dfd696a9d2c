/*
 * Integer ids that tag messages sent to the resolver's thread and service handlers; the six values
 * shown are all distinct, so a receiver can tell each message apart.
 */
package com.talbemex.dms.imported.resolver;

final class MessageID {

    // ResolverThreadHandler message ids
    static int resolverthreadhandler_resolve_message = 1;
    static int resolverthreadhandler_exit_thread_message = 2;
    static int resolverthreadhandler_ghost_resolve_message = 4;

    // ResolverServiceHandler message ids
    static int resolverservice_handler_payloadresolved_message = 3;

    static int resolverthreadhandler_reportaction_message = 5;
    static int resolverthreadhandler_shutdown_requested = 11;
}
