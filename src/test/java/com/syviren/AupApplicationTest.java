/*
 * Boots the whole service on a random port against the real servers and posts a $0061 body with an
 * empty content array to its HTTP endpoint, expecting the text success.
 */
package com.syviren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

class AupApplicationTest extends ServiceTestBase {

	@Autowired
	TestRestTemplate rest;

	@Test
	void startsAgainstTheServersAndAnswersOverHttp() {
		assertEquals("success", rest.postForObject("/api/dal/SubscribeCmd0061", "{\"content\":[]}", String.class));
	}
}
