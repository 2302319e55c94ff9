package client

/** The command-client session, under the name that the client's handler uses. */
typealias ClientSession = app.ralsavo.CommandSession
