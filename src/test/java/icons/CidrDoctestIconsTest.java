/*
 * Checks that the doctest test icon loads at 16 by 16 pixels.
 */
package icons;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CidrDoctestIconsTest {
  @Test
  void iconLoads() {
    assertEquals(16, CidrDoctestIcons.DoctestTest.getIconWidth());
    assertEquals(16, CidrDoctestIcons.DoctestTest.getIconHeight());
  }
}
