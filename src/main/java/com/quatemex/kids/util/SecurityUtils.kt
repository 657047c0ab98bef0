package com.quatemex.kids.util

import java.security.MessageDigest

/**
 * 보안 보조 도구 (Security Utilities)
 * 관리자 비밀번호의 SHA-256 해싱 및 검증을 수행합니다.
 */
object SecurityUtils {
    
    /**
     * 비밀번호를 SHA-256 해시 값(소문자 16진수 문자열)으로 변환합니다.
     */
    fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(pin.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * 입력된 비밀번호가 저장된 해시 값과 일치하는지 검증합니다.
     */
    fun verifyPin(inputPin: String, storedHash: String): Boolean {
        // A blank stored hash means no PIN is set, so every input is rejected.
        if (storedHash.isBlank()) return false // 비밀번호가 설정되지 않은 경우
        // Also matches stored hashes written in uppercase hex.
        return hashPin(inputPin).equals(storedHash, ignoreCase = true)
    }
}
