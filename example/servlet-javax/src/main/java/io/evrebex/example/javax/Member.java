package io.evrebex.example.javax;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * The Hibernate endpoint's entity, table member of {@link ExampleDb}. Loaded eagerly: Hibernate
 * 4.3's proxy classes cannot be defined on Java 17.
 */
@Entity
@Table(name = "member")
@Proxy(lazy = false)
public class Member {
    @Id
    private Integer id;
    private String name;

    public Member() {
    }

    public Member(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
