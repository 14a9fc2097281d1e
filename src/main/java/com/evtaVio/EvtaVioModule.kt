package com.evtaVio

/**
 * Result codes; the values must stay distinct.
 */
const val THREE_DS_OK = 0
const val THREE_DS_CANCEL = 1
const val THREE_DS_ERROR = 2
