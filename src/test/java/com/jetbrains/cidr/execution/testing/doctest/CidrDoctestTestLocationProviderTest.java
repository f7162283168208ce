package com.jetbrains.cidr.execution.testing.doctest;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import doctest.DoctestExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CidrDoctestTestLocationProviderTest {
  private final Project myProject = new Project();

  CidrDoctestTestLocationProviderTest() {
    DoctestExample.index(new PsiFile(myProject, "t.cpp", """
      TEST_SUITE("s") {
        TEST_CASE("c") {
          SUBCASE("sub") {}
        }
      }
      TEST_CASE("c") {}
      TEST_CASE_TEMPLATE("f", T, int) {}
      """));
  }

  private List<Location> locate(String protocol, String path, String metainfo) {
    return CidrDoctestTestLocationProvider.INSTANCE.getLocation(protocol, path, metainfo, myProject, new GlobalSearchScope());
  }

  private String where(String path, String metainfo) {
    return DoctestExample.where(locate("doctest", path, metainfo).get(0));
  }

  @Test
  void declarationsAreFound() {
    assertEquals("t.cpp:1", where("[s]", null));
    assertEquals("t.cpp:2", where("[s][c]", "target=t;line=2"));
    // The instantiation f<int> is found through the indexed template group of f.
    assertEquals("t.cpp:7", where("[][f<int>]", "line=7"));
  }

  @Test
  void metainfoLineRefinesOnlyWithinTheSameTest() {
    assertEquals("t.cpp:3", where("[s][c][sub]", "line=3"));
    assertEquals("t.cpp:6", where("[s][c]", "line=6"));
    assertEquals("t.cpp:2", where("[s][c]", "line=7"));
    assertEquals("t.cpp:2", where("[s][c]", "line=x"));
    assertEquals("t.cpp:2", where("[s][c]", "line=99"));
  }

  @Test
  void otherProtocolOrUnknownTestGivesNone() {
    // Any protocol other than doctest, or a test with no indexed declaration, gives an empty list.
    assertTrue(locate("gtest", "[s][c]", null).isEmpty());
    assertTrue(locate("doctest", "[][unknown]", null).isEmpty());
    assertFalse(locate("doctest", "[][c]", null).isEmpty());
  }
}
