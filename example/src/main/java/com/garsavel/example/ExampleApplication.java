/*
 * Starts the Spring Boot example, whose component scan registers CallbackController from the same
 * package.
 */
package com.garsavel.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * @description 示例应用，启动时由 starter 的自动配置创建 WXWorkService 与 EhcacheService.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
