/*
 * Holds one package-private string key and nothing else.
 */
package unnamed;

public class NodeData {
    String key;
}
