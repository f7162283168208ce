#define DOCTEST_CONFIG_IMPLEMENT_WITH_MAIN
#include <doctest/doctest.h>
#include <cstdio>
#include <stdexcept>

TEST_SUITE("math") {
  TEST_CASE("adds") {
    CHECK(1 + 1 == 2);
  }

  TEST_CASE("divides") {
    int half = 7 / 2;
    INFO("half is ", half);
    CHECK(half == 4);
  }
}

TEST_CASE("vector, [grows]") {
  int size = 0;
  SUBCASE("push one") {
    size += 1;
    CHECK(size == 1);
  }
  SUBCASE("push two") {
    std::printf("hello\n");
    size += 2;
    CHECK(size == 2);
  }
}

TEST_CASE_TEMPLATE("sized", T, char, int) {
  CHECK(sizeof(T) >= 1);
}

TEST_CASE("throws") {
  throw std::runtime_error("boom");
}

TEST_CASE("skipped" * doctest::skip()) {
  CHECK(false);
}
