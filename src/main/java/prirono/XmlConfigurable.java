/*
 * Combines Marker and StartableTaskQueue with applyNode taking an XmlNode, and apply().
 */
package prirono;

import prirono.util.xml.XmlNode;

public interface XmlConfigurable extends Marker, StartableTaskQueue {
  void applyNode(XmlNode node);

  void apply();
}
