package ch.admin.smclient.service;

import org.springframework.stereotype.Component;

@Component
public class ProductVersion {
}
