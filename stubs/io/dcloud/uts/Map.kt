// Stand-in for the runtime's Map, the script's Map in Kotlin: keeps entries in insertion order.
package io.dcloud.uts

open class Map<K, V> : LinkedHashMap<K, V>()
